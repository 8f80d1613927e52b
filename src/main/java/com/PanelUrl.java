package com;

/**
 * loadData appends "vpns.php" directly to this base URL with no separator.
 */
public class PanelUrl {
    // Panel base URL: the trailing '/' is important, file names are appended to it.
    public static String _panelUrl = "https://panel.example/app/";
}
