package net.valnerel.cmapi;

/** A route of the tunnel: network address and prefix length. */
public class Route {
    public final String net;
    public final int mask;

    public Route(String net, int mask) {
        this.net = net;
        this.mask = mask;
    }

    @Override
    public String toString() {
        return net + "/" + mask;
    }
}
