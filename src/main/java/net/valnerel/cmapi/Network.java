package net.valnerel.cmapi;

/** A virtual network the account belongs to. */
public class Network {
    private String id;
    private String name;
    private String owner;
    private String uid;
    private boolean isCurrent;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public boolean isCurrent() { return isCurrent; }
    public void setIsCurrent(boolean isCurrent) { this.isCurrent = isCurrent; }
}
