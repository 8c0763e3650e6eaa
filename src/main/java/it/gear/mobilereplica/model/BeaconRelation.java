package it.gear.mobilereplica.model;

/**
 * A beacon associated with a filter code: near that beacon the shelf shows the documents of that filter.
 */
public class BeaconRelation {

    private final String id;
    private final String filterCode;

    public BeaconRelation(String id, String filterCode) {
        this.id = id;
        this.filterCode = filterCode;
    }

    public String getId() {
        return id;
    }

    public String getFilterCode() {
        return filterCode;
    }
}
