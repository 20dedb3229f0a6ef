// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.sharedobject;

public interface ISharedObject
{
    Object getProperty(String name);

    void setProperty(String name, String value);

    void setProperty(String name, int value);

    void flush();
}
