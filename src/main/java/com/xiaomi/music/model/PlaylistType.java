package com.xiaomi.music.model;

/**
 * Playlist Type
 */
public interface PlaylistType {
    // Invalid PlaylistId
    int TYPE_INVALID = -1;
    // The normal playlist
    int TYPE_NORMAL = 0;
    // Preset Playlist
    int TYPE_PRESET = 1;
    // Now Playing Playlist
    int TYPE_NOWPLAYING = -3;
    // Online type min value
    int TYPE_ONLINE_GT = 100;
    // FM Playlist
    int TYPE_FM = 101;
    // Billboard Playlist
    int TYPE_BILLBOARD = 102;
    // Recommend Playlist
    int TYPE_RECOMMEND = 103;
    // Single Artist Playlist
    int TYPE_ARTIST = 104;
    // Single Artist-Album Playlist
    int TYPE_ARTIST_ALBUM = 105;
    // Personal radio
    int TYPE_PERSONAL_RADIO = 106;
    // Online type max value
    int TYPE_ONLINE_LT = 200;
}
