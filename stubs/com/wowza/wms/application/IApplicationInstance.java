// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.application;

import com.wowza.wms.sharedobject.ISharedObjects;

public interface IApplicationInstance
{
    IApplication getApplication();

    String getName();

    ISharedObjects getSharedObjects(boolean persistent);
}
