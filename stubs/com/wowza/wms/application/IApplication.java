// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.application;

public interface IApplication
{
    String getName();
}
