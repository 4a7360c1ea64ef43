/*
 * Stores market listings, item claims and a transaction log in SQL, in either a SQLite file or
 * MySQL, through a Hikari connection pool. init must run before any other method, because it
 * builds the pool and creates the tables. Each method then borrows one connection for a single
 * statement and returns it when the statement finishes. A purchase moves a listing ACTIVE to
 * BUYING through reserveListingForPurchase, then to SOLD through markListingSold, or back to
 * ACTIVE through releasePurchaseReservation. Errors are handled per method: some rethrow them as
 * RuntimeException, some log them and return empty, partial or false results, and log drops them.
 */
package me.zalvevan.cobblegts.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import me.zalvevan.cobblegts.CobbleGTS;
import me.zalvevan.cobblegts.config.GtsConfig;
import me.zalvevan.cobblegts.listing.Claim;
import me.zalvevan.cobblegts.listing.Listing;
import me.zalvevan.cobblegts.listing.ListingStatus;
import me.zalvevan.cobblegts.listing.ListingType;

import net.fabricmc.loader.api.FabricLoader;

public class Database {
    /**
     * Storage settings used by init and index; a type equal to "mysql" in any letter case selects
     * MySQL, and any other value selects SQLite.
     */
    private final GtsConfig.Storage cfg;
    /**
     * Stays null until init runs, so every query method depends on init having run first; close
     * skips it while it is null.
     */
    private HikariDataSource ds;

    public Database(GtsConfig.Storage cfg) { this.cfg = cfg; }

    public void init() {
        try {
            HikariConfig hc = new HikariConfig();
            if (cfg.type.equalsIgnoreCase("mysql")) {
                hc.setJdbcUrl("jdbc:mysql://" + cfg.mysqlHost + ":" + cfg.mysqlPort + "/" + cfg.mysqlDatabase + "?useSSL=false&allowPublicKeyRetrieval=true");
                hc.setUsername(cfg.mysqlUsername);
                hc.setPassword(cfg.mysqlPassword);
            } else {
                Path p = Path.of(cfg.sqliteFile);
                // A relative SQLite path goes under a cobblegts folder in the loader's config
                // directory, so "gts.db" ends up at <config>/cobblegts/gts.db, and the folder is
                // created if it is missing.
                if (!p.isAbsolute()) p = FabricLoader.getInstance().getConfigDir().resolve("cobblegts").resolve(p);
                Files.createDirectories(p.getParent());
                hc.setJdbcUrl("jdbc:sqlite:" + p);
            }

            // The pool never holds more than eight connections, and each method below keeps one
            // only for the length of its statement.
            hc.setMaximumPoolSize(8);

            ds = new HikariDataSource(hc);
            // Tables are created only when absent, so running init against an existing store keeps
            // its rows; any failure in init is rethrown wrapped in a RuntimeException.
            try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
                // The column order here is the positional order that the INSERT ... VALUES
                // statements in insertListing, addClaim and log rely on, because they name no
                // columns.
                s.executeUpdate("CREATE TABLE IF NOT EXISTS listings (id BIGINT PRIMARY KEY, seller_uuid VARCHAR(36), seller_name VARCHAR(64), listing_type VARCHAR(16), price BIGINT, created_at BIGINT, expires_at BIGINT, status VARCHAR(16), display_name TEXT, data LONGTEXT, discord_message_id VARCHAR(128))");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS claims (id BIGINT PRIMARY KEY, player_uuid VARCHAR(36), claim_type VARCHAR(16), display_name TEXT, data LONGTEXT, amount BIGINT, created_at BIGINT)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS tx_logs (id BIGINT PRIMARY KEY, player_uuid VARCHAR(36), action VARCHAR(32), details TEXT, created_at BIGINT)");
                index(s, "CREATE INDEX IF NOT EXISTS idx_listings_status ON listings(status)");
                index(s, "CREATE INDEX IF NOT EXISTS idx_claims_player ON claims(player_uuid)");
            }
        } catch (Exception e) { throw new RuntimeException("Failed to initialize CobbleGTS database", e); }
    }

    // MySQL has no IF NOT EXISTS for indexes: there the index is created and a duplicate key name (1061) means it exists
    private void index(Statement s, String sql) throws SQLException {
        // On SQLite the statement runs unchanged, keeping its IF NOT EXISTS.
        if (!cfg.type.equalsIgnoreCase("mysql")) { s.executeUpdate(sql); return; }
        try { s.executeUpdate(sql.replace("IF NOT EXISTS ", "")); } catch (SQLException e) { if (e.getErrorCode() != 1061) throw e; }
    }

    public void close() { if (ds != null) ds.close(); }
    // Time-based id with a small random suffix
    private long id() { return System.currentTimeMillis() * 1000L + new Random().nextInt(999); }

    /**
     * Writes a new id into the passed listing before inserting it, so the caller's object carries
     * the stored id; any failure is rethrown, not logged.
     */
    public Listing insertListing(Listing l) {
        l.id = id();
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("INSERT INTO listings VALUES(?,?,?,?,?,?,?,?,?,?,?)")) {
            // Enums are stored by name, and readListing turns them back with valueOf.
            ps.setLong(1,l.id); ps.setString(2,l.seller.toString()); ps.setString(3,l.sellerName); ps.setString(4,l.type.name());
            ps.setLong(5,l.price); ps.setLong(6,l.createdAt); ps.setLong(7,l.expiresAt);
            ps.setString(8,l.status.name()); ps.setString(9,l.displayName); ps.setString(10,l.dataJson); ps.setString(11,l.discordMessageId);
            ps.executeUpdate(); return l;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public void updateListing(Listing l) {
        // Only the status and the Discord message id are written; every other stored column keeps
        // its value.
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE listings SET status=?, discord_message_id=? WHERE id=?")) {
            ps.setString(1,l.status.name()); ps.setString(2,l.discordMessageId); ps.setLong(3,l.id); ps.executeUpdate();
        } catch (Exception e) { CobbleGTS.LOGGER.error("DB update listing failed", e); }
    }

    public void updateDiscordMessageId(Listing l) {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE listings SET discord_message_id=? WHERE id=?")) {
            ps.setString(1,l.discordMessageId); ps.setLong(2,l.id); ps.executeUpdate();
        } catch (Exception e) { CobbleGTS.LOGGER.error("DB update listing failed", e); }
    }

    /**
     * The status guard makes this a claim: only a row that is still ACTIVE becomes BUYING, so when
     * two buyers race, just one sees a count of 1 and gets true. A missing, already reserved or
     * already sold listing returns false, and so does a database error.
     */
    public boolean reserveListingForPurchase(long listingId) {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE listings SET status='BUYING' WHERE id=? AND status='ACTIVE'")) {
            ps.setLong(1, listingId);
            return ps.executeUpdate() == 1;
        } catch (Exception e) { CobbleGTS.LOGGER.error("DB reserve listing failed", e); return false; }
    }

    /**
     * The guard changes a listing only while it is BUYING, so this cannot reactivate a sold or
     * removed listing.
     */
    public void releasePurchaseReservation(long listingId) {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE listings SET status='ACTIVE' WHERE id=? AND status='BUYING'")) {
            ps.setLong(1, listingId); ps.executeUpdate();
        } catch (Exception e) { CobbleGTS.LOGGER.error("DB release listing reservation failed", e); }
    }

    /**
     * Completes a purchase only from BUYING and stores the message id in the same statement; a
     * listing that was not reserved stays as it is, and nothing reports it.
     */
    public void markListingSold(long listingId, String discordMessageId) {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE listings SET status='SOLD', discord_message_id=? WHERE id=? AND status='BUYING'")) {
            ps.setString(1, discordMessageId); ps.setLong(2, listingId); ps.executeUpdate();
        } catch (Exception e) { CobbleGTS.LOGGER.error("DB mark listing sold failed", e); }
    }

    /**
     * Returns empty when no row has the id; a database error is rethrown.
     */
    public Optional<Listing> getListing(long id) {
        try (Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement("SELECT * FROM listings WHERE id=?")) {
            ps.setLong(1,id); try(ResultSet r=ps.executeQuery()) { return r.next()?Optional.of(readListing(r)):Optional.empty(); }
        } catch(Exception e){throw new RuntimeException(e);}
    }

    /**
     * Newest listings come first, and queryListings binds limit before offset to match LIMIT ?
     * OFFSET ?. For example, offset 20 with limit 10 returns the 21st to 30th newest active
     * listings.
     */
    public List<Listing> activeListings(int offset,int limit){return queryListings("SELECT * FROM listings WHERE status='ACTIVE' ORDER BY created_at DESC LIMIT ? OFFSET ?",limit,offset);}
    /**
     * Only reads ACTIVE listings whose expiry is at or before now and changes no status; on an
     * error it logs and returns the rows already read, which may be none.
     */
    public List<Listing> expiredDue(long now){List<Listing>out=new ArrayList<>();try(Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement("SELECT * FROM listings WHERE status='ACTIVE' AND expires_at<=?")){ps.setLong(1,now);try(ResultSet r=ps.executeQuery()){while(r.next())out.add(readListing(r));}}catch(Exception e){CobbleGTS.LOGGER.error("DB expired query failed", e);}return out;}

    /**
     * Counts only a player's ACTIVE listings, so reserved BUYING ones are not included; errors are
     * rethrown.
     */
    public int activeCount(UUID player){try(Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement("SELECT COUNT(*) FROM listings WHERE seller_uuid=? AND status='ACTIVE'")){ps.setString(1,player.toString());try(ResultSet r=ps.executeQuery()){return r.next()?r.getInt(1):0;}}catch(Exception e){throw new RuntimeException(e);}}

    /**
     * Claims reuse ListingType for their claim_type column and get a fresh id from the same
     * generator as listings.
     */
    public void addClaim(Claim claim){claim.id=id();try(Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement("INSERT INTO claims VALUES(?,?,?,?,?,?,?)")){ps.setLong(1,claim.id);ps.setString(2,claim.player.toString());ps.setString(3,claim.type.name());ps.setString(4,claim.displayName);ps.setString(5,claim.dataJson);ps.setLong(6,claim.amount);ps.setLong(7,claim.createdAt);ps.executeUpdate();}catch(Exception e){throw new RuntimeException(e);}}

    /**
     * Returns claims newest first; on an error it logs and returns the rows already read.
     */
    public List<Claim> claims(UUID player){List<Claim>out=new ArrayList<>();try(Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement("SELECT * FROM claims WHERE player_uuid=? ORDER BY created_at DESC")){ps.setString(1,player.toString());try(ResultSet r=ps.executeQuery()){while(r.next())out.add(readClaim(r));}}catch(Exception e){CobbleGTS.LOGGER.error("DB claims failed", e);}return out;}

    /**
     * Deleting an unknown id changes nothing and raises nothing.
     */
    public void deleteClaim(long id){try(Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement("DELETE FROM claims WHERE id=?")){ps.setLong(1,id);ps.executeUpdate();}catch(Exception e){CobbleGTS.LOGGER.error("DB delete claim failed", e);}}

    /**
     * A null player is stored as an empty string, and any failure is swallowed so that writing the
     * log never interrupts the caller.
     */
    public void log(UUID player,String action,String details){try(Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement("INSERT INTO tx_logs VALUES(?,?,?,?,?)")){ps.setLong(1,id());ps.setString(2,player==null?"":player.toString());ps.setString(3,action);ps.setString(4,details);ps.setLong(5,System.currentTimeMillis());ps.executeUpdate();}catch(Exception ignored){}}

    /**
     * Expects SQL with exactly two parameters, with limit bound first and offset second.
     */
    private List<Listing> queryListings(String sql,int limit,int offset){List<Listing>out=new ArrayList<>();try(Connection c=ds.getConnection(); PreparedStatement ps=c.prepareStatement(sql)){ps.setInt(1,limit);ps.setInt(2,offset);try(ResultSet r=ps.executeQuery()){while(r.next())out.add(readListing(r));}}catch(Exception e){CobbleGTS.LOGGER.error("DB list failed", e);}return out;}

    /**
     * The enum names and the seller uuid are parsed back strictly: text that matches no constant,
     * or is not a uuid, throws IllegalArgumentException, which each caller's catch of Exception
     * handles.
     */
    private Listing readListing(ResultSet r) throws SQLException {Listing l=new Listing();l.id=r.getLong("id");l.seller=UUID.fromString(r.getString("seller_uuid"));l.sellerName=r.getString("seller_name");l.type=ListingType.valueOf(r.getString("listing_type"));l.price=r.getLong("price");l.createdAt=r.getLong("created_at");l.expiresAt=r.getLong("expires_at");l.status=ListingStatus.valueOf(r.getString("status"));l.displayName=r.getString("display_name");l.dataJson=r.getString("data");l.discordMessageId=r.getString("discord_message_id");return l;}
    /**
     * Works the same way for claims, with claim_type parsed as a ListingType.
     */
    private Claim readClaim(ResultSet r) throws SQLException {Claim c=new Claim();c.id=r.getLong("id");c.player=UUID.fromString(r.getString("player_uuid"));c.type=ListingType.valueOf(r.getString("claim_type"));c.displayName=r.getString("display_name");c.dataJson=r.getString("data");c.amount=r.getLong("amount");c.createdAt=r.getLong("created_at");return c;}
}
