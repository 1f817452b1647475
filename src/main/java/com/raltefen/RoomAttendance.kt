package com.raltefen

// Attendance tracking model for room attendance
data class RoomAttendance(
    val roomId: String = "",
    val userId: String = "",
    val name: String = "",
    val role: String = "audience",
    val joinedAt: Long = System.currentTimeMillis(),
    val leftAt: Long = 0L
)
