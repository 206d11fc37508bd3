package app.permission

/** One row of the permission list: the Android permission it asks for (ActionLambda kind 5 reports its result). */
data class PermissionEntry(val permission: String)
