// Stand-in for the media server (Wowza, a host program not rebuilt here): it creates the application instance
// over the content folder given as its argument and MyModule, and carries one client's actions to it, read from
// standard input one a line, fields split by '|':
//   connect|<flash version>|<swf url>|<page url>
//   call|<function>|<argument>|...
//   disconnect
// What the client receives is printed on standard output; MyModule's log lines go there too.
package mediaserver;

import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.sharedobject.ISharedObject;
import com.wowza.wms.sharedobject.ISharedObjects;
import net.solvilin.server.MyModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class MediaServer
{
    public static void main(String[] args) throws Exception
    {
        run(new File(args[0]), new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    public static void run(File content, BufferedReader in, PrintStream out) throws Exception
    {
        Instance instance = new Instance(content);
        MyModule module = new MyModule();
        module.onAppStart(instance);
        Client client = null;
        int callId = 0;
        for (String line; (line = in.readLine()) != null; )
        {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals("connect"))
            {
                client = new Client(instance, fields[1], fields[2], fields[3], out);
                // Passes no RequestFunction and an empty parameter list, where Wowza hands over
                // the connect request's own.
                module.onConnect(client, null, new AMFDataList());
                if (client.accepted)
                {
                    module.onConnectAccept(client);
                }
                else
                {
                    module.onConnectReject(client);
                }
            }
            else if (fields[0].equals("call"))
            {
                AMFDataList params = new AMFDataList();
                params.add(fields[1]);
                params.add(String.valueOf(++callId));
                params.add((String) null);
                for (int i = 2; i < fields.length; i++)
                {
                    params.add(fields[i]);
                }
                try
                {
                    MyModule.class.getMethod(fields[1], IClient.class, RequestFunction.class, AMFDataList.class)
                        .invoke(module, client, null, params);
                }
                catch (InvocationTargetException e)
                {
                    out.println("exception|" + e.getCause());
                }
                catch (NoSuchMethodException e)
                {
                    out.println("exception|" + e);
                }
            }
            else if (fields[0].equals("disconnect"))
            {
                module.onDisconnect(client);
            }
        }
        module.onAppStop(instance);
    }

    static class Instance implements IApplicationInstance, ISharedObjects
    {
        final File content;
        // the persistent shared objects, kept here for the instance's life
        private final Map<String, ISharedObject> sharedObjects = new HashMap<>();

        Instance(File content)
        {
            this.content = content;
        }

        public IApplication getApplication()
        {
            // Fixed names: recorder and _definst_ always, where Wowza reports the configured
            // application and instance.
            return () -> "recorder";
        }

        public String getName()
        {
            return "_definst_";
        }

        public ISharedObjects getSharedObjects(boolean persistent)
        {
            // Ignores persistent and returns one store for both kinds, where Wowza keeps
            // persistent and transient shared objects apart.
            return this;
        }

        public ISharedObject get(String name)
        {
            return sharedObjects.get(name);
        }

        public ISharedObject getOrCreate(String name)
        {
            return sharedObjects.computeIfAbsent(name, n -> new SharedObject());
        }
    }

    static class SharedObject implements ISharedObject
    {
        private final Map<String, Object> properties = new HashMap<>();

        public Object getProperty(String name)
        {
            return properties.get(name);
        }

        public void setProperty(String name, String value)
        {
            properties.put(name, value);
        }

        public void setProperty(String name, int value)
        {
            properties.put(name, value);
        }

        /**
         * Empty here, so nothing outlives the run; in Wowza, flush saves a persistent shared
         * object to disk.
         */
        public void flush()
        {
        }
    }

    static class Client implements IClient
    {
        private static int lastId = 0;
        private final int id = ++lastId;
        private final Instance instance;
        private final String flashVer, referrer, pageUrl;
        private final PrintStream out;
        boolean accepted;

        Client(Instance instance, String flashVer, String referrer, String pageUrl, PrintStream out)
        {
            this.instance = instance;
            this.flashVer = flashVer;
            this.referrer = referrer;
            this.pageUrl = pageUrl;
            this.out = out;
        }

        public String getReferrer()
        {
            return referrer;
        }

        public String getFlashVer()
        {
            return flashVer;
        }

        public String getPageUrl()
        {
            return pageUrl;
        }

        public int getClientId()
        {
            return id;
        }

        public IApplicationInstance getAppInstance()
        {
            return instance;
        }

        public void acceptConnection()
        {
            accepted = true;
            out.println("accepted");
        }

        public void rejectConnection()
        {
            rejectConnection("");
        }

        public void rejectConnection(String reason)
        {
            accepted = false;
            out.println("rejected|" + reason);
        }

        public void call(String handler)
        {
            call(handler, null);
        }

        /**
         * Prints the call as one line and ignores resultHandler, so no reply ever comes back,
         * unlike Wowza, which sends the call over the connection.
         */
        public void call(String handler, Object resultHandler, Object... args)
        {
            StringBuilder line = new StringBuilder("call|" + handler);
            for (Object arg : args)
            {
                line.append('|').append(arg);
            }
            out.println(line);
        }

        public void setStreamVideoSampleAccess(String access)
        {
            out.println("videoSampleAccess|" + access);
        }

        public File getStreamFile(String name, String ext)
        {
            return new File(instance.content, name + "." + ext);
        }
    }
}
