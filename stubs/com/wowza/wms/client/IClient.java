// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.client;

import com.wowza.wms.application.IApplicationInstance;

import java.io.File;

public interface IClient
{
    String getReferrer();

    String getFlashVer();

    String getPageUrl();

    int getClientId();

    IApplicationInstance getAppInstance();

    void acceptConnection();

    void rejectConnection();

    void rejectConnection(String reason);

    void call(String handler);

    void call(String handler, Object resultHandler, Object... args);

    void setStreamVideoSampleAccess(String access);

    // the file <name>.<ext> in the application instance's content folder
    File getStreamFile(String name, String ext);
}
