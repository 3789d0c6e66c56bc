package com.telvelia.yunpan.model.oneos.aria;

/**
 * The "bittorrent" object of an aria2 BitTorrent task; info is absent until the metadata is known.
 */
public class BitTorrent {
    private Info info;

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private String name;

        public String getName() {
            return name;
        }
    }
}
