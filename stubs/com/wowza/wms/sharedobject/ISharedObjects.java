// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.sharedobject;

public interface ISharedObjects
{
    // null until getOrCreate(name) made it
    ISharedObject get(String name);

    ISharedObject getOrCreate(String name);
}
