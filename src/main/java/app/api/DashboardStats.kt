package app.api

/** Platform figures from GET /api/dashboard. */
data class DashboardStats(
    val totalVolume: Double,
    val ongoing: Int,
    val done: Int,
    val recruiting: Int,
    val clients: Int,
    val engineers: Int,
    val skills: Int,
    val escrowHeld: Double
)
