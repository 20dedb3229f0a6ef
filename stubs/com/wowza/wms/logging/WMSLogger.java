// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.logging;

public class WMSLogger
{
    public void info(String line)
    {
        System.out.println(line);
    }
}
