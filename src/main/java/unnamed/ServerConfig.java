package unnamed;

import javax.microedition.midlet.MIDlet;

/*
 * config: server-adresse og resource(hent)-url
 */
public final class ServerConfig
{
    /**
     * Eager singleton. setMidlet must run before either getter, or they throw
     * IllegalStateException.
     */
    private static final ServerConfig instance = new ServerConfig();
    private MIDlet midlet;

    private ServerConfig()
    {
    }

    public final void setMidlet(MIDlet midlet1)
    {
        midlet = midlet1;
    }

    public static ServerConfig getInstance()
    {
        return instance;
    }

    public final String getServerAddress(boolean flag)
    {
        if(midlet == null)
            throw new IllegalStateException();
        String s = midlet.getAppProperty("AppServer");
        if(s != null)
        {
            int i = 110;
            // Splits "host:port" at the first colon, so "h:443" gives "h:443" or "h/dispatch".
            // Without a colon the port is 110. A non-numeric port throws NumberFormatException.
            int j = s.indexOf(':');
            if(j != -1)
            {
                i = Integer.parseInt(s.substring(j + 1));
                s = s.substring(0, j);
            }
            if(flag)
                return (new StringBuffer()).append(s).append(":").append(i).toString();
            else
                return (new StringBuffer()).append(s).append("/dispatch").toString();
        }
        if(flag)
            return "s-connector.messenger.example:110";
        else
            return "h-connector.messenger.example/dispatch";
    }

    public final String getResourceUrl()
    {
        if(midlet == null)
            throw new IllegalStateException();
        String s = midlet.getAppProperty("ResourceURL");
        if(s == null)
            s = "http://get.messenger.example";
        return s;
    }

}
