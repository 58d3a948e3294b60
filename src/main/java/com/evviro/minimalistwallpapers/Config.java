package com.evviro.minimalistwallpapers;

public class Config {
    // Base address of the wallpaper API; requests append "get_search&..." or "update_view".
    // It points at the API replacement in stubs/api, served on this machine.
    public static final String MAN = "http://127.0.0.1:8089/api/?";
}
