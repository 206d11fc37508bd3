package app.audio

/**
 * The privileged-shell connection (Shizuku) the phone tools fall back to. This build has none: the
 * phone executor answers "__SHIZUKU__" where only it could act, so no instance is ever connected.
 */
class ShizukuDevice
