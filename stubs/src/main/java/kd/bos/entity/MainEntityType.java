package kd.bos.entity;

/**
 * Stand-in for the platform's entity metadata: the table that holds the entity's rows.
 */
public class MainEntityType {

    private final String alias;

    public MainEntityType(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
