package kd.bos.db;

/**
 * Stand-in for the platform's database routes: there is one database, so a route names nothing.
 */
public class DBRoute {

    public static final DBRoute base = new DBRoute();
}
