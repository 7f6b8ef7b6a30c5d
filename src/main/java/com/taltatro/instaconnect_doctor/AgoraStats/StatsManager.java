package com.taltatro.instaconnect_doctor.AgoraStats;

/**
 * The call's statistics for VideoGridContainer. The app collects none, so it holds nothing.
 */
public class StatsManager {
}
