/*
 * Serializable message a peer sends to the master server, carrying a request type, game type,
 * server address and client addresses; the master also keeps it as the list entry.
 */
package masterserver;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public class ServerInfo implements Serializable {

    private InetAddress serverIP;
    private String gametype;
    private List<InetAddress> clients;
    private RequestType type;

    public ServerInfo(String gametype, RequestType type) {
        this.gametype = gametype;
        this.type = type;

        this.clients = new LinkedList<InetAddress>();
    }

    public void setClients(List<InetAddress> clients) {
        this.clients = clients;
    }

    public List<InetAddress> getClients() {
        return clients;
    }

    public void setType(RequestType type) {
        this.type = type;
    }

    public RequestType getType() {
        return type;
    }

    public void setGametype(String gametype) {
        this.gametype = gametype;
    }

    public void setServerIP(InetAddress ip) {
        this.serverIP = ip;
    }

    public String getGametype() {
        return gametype;
    }

    public InetAddress getServerIP() {
        return serverIP;
    }

    public BigInteger id() {
        return new BigInteger(serverIP.getAddress());
    }
}
