/*
 * Holds a single shared object that turns the MIDlet's AppServer and ResourceURL properties into
 * connection addresses, falling back to built-in hosts when the properties are absent. setMidlet
 * must run before either getter, which otherwise throws IllegalStateException.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/*
 * config: server-adresse og resource(hent)-url
 */
public final class ServerConfig
{
    private static final ServerConfig instance = new ServerConfig();
    private MIDlet midlet;

    private ServerConfig()
    {
    }

    public final void setMidlet(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    public static ServerConfig getInstance()
    {
        return instance;
    }

    public final String getServerAddress(boolean forSocket)
    {
        if(midlet == null)
            throw new IllegalStateException();
        String address = midlet.getAppProperty("AppServer");
        if(address != null)
        {
            // The port defaults to 110 when AppServer has no colon. With a colon, the text after
            // the first one must parse as an integer or NumberFormatException propagates. For
            // example, "chat.example:5222" gives "chat.example:5222" for sockets and
            // "chat.example/dispatch" otherwise, with the port dropped.
            int port = 110;
            int colon = address.indexOf(':');
            if(colon != -1)
            {
                port = Integer.parseInt(address.substring(colon + 1));
                address = address.substring(0, colon);
            }
            if(forSocket)
                return (new StringBuffer()).append(address).append(":").append(port).toString();
            else
                return (new StringBuffer()).append(address).append("/dispatch").toString();
        }
        if(forSocket)
            return "s-connector.messenger.example:110";
        else
            return "h-connector.messenger.example/dispatch";
    }

    public final String getResourceUrl()
    {
        if(midlet == null)
            throw new IllegalStateException();
        String url = midlet.getAppProperty("ResourceURL");
        // Only an absent property triggers the default; an empty value is returned as it is.
        if(url == null)
            url = "http://get.messenger.example";
        return url;
    }

}
