package me.zalvevan.cobblegts;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.zalvevan.cobblegts.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Selling, buying and reclaiming Pokémon with the Cobblemon stand-in. */
class PokemonJobsTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /** Each Pokémon of the player's party as uuid/species/level/shiny. */
    private List<String> party(String name) {
        List<String> out = new ArrayList<>();
        for (Pokemon p : Cobblemon.INSTANCE.getStorage().getParty(s.server().method_3760().known(name))) out.add(p.getUuid() + "/" + p.getSpecies().getName() + "/" + p.getLevel() + "/" + p.getShiny());
        return out;
    }

    @Test
    void sellingAPokemonSetsItsPriceWithinTheRangeAndListsIt() throws Exception {
        s = TestServer.start(dir, "{\"listings\":{\"minPrice\":100,\"maxPrice\":1500}}");
        s.run("join seller", "join other");
        has(s.run("other: /gts", "other: click 10"), "13: No Pokémon Found");
        s.run("pokegive seller pikachu level=12 shiny=true");
        has(s.run("seller: /gts", "seller: click 10"), "[seller] screen: Choose Pokémon To Sell (3 rows)", "10: ★ Pikachu | -------------------- | Level: 12 |", "Form: Normal ★ Shiny");
        has(s.run("seller: click 10"), "[seller] screen: Set Price (3 rows)", "13: $100 |");
        has(s.run("seller: click 10"), "13: $100 |");
        has(s.run("seller: click 15"), "13: $1100 |");
        has(s.run("seller: click 15"), "13: $1500 |");
        has(s.run("seller: click 11"), "13: $500 |");
        has(s.run("seller: click 16"), "13: $600 |");
        has(s.run("seller: click 18"), "[seller] screen: Choose Pokémon To Sell");
        has(s.run("seller: click 22"), "[seller] screen: Global Trade System");
        has(s.run("seller: click 10", "seller: click 10", "seller: click 16", "seller: click 22"),
                "[broadcast] [GTS] seller listed Pikachu for $200!", "[seller] screen: Global Trade System (3 rows)");
        assertEquals(List.of(), party("seller"));
        assertEquals(List.of("POKEMON|200|ACTIVE|Pikachu"), s.sql("SELECT listing_type, price, status, display_name FROM listings"));
    }

    @Test
    void typedPriceReopensTheScreenAtThatPriceOrTheClampedOne() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller", "pokegive seller pikachu", "seller: /gts", "seller: click 10", "seller: click 10");
        has(s.run("seller: click 20"), "[seller] screen closed", "[seller] [GTS] Type /gts price <amount> to set the listing price.");
        has(s.run("seller: /gts price 25000"), "[seller] screen: Set Price (3 rows)", "13: $25000 |");
        s.run("seller: click 20");
        has(s.run("seller: /gts price 20000000"), "[seller] [GTS] Price must be between $1 and $10000000.", "13: $10000000 |");
        has(s.run("seller: /gts price 5000"), "[seller] [GTS] No GTS price input is waiting. Open /gts and choose a Pokémon first.");
    }

    @Test
    void buyingAPokemonMovesTheSamePokemonToTheBuyer() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller", "join buyer", "pokegive seller pikachu level=12 shiny=true", "cobbledollars give buyer 1000");
        List<String> pikachu = party("seller");
        s.run("seller: /gts", "seller: click 10", "seller: click 10", "seller: click 22");
        has(s.run("buyer: /gts", "buyer: click 13"), "10: ★ Pikachu | -------------------- | Level: 12 |", "Form: Normal ★ Shiny", "Seller: seller | Price: $1 |");
        has(s.run("buyer: click 10", "buyer: click 11"), "[buyer] Purchased.");
        assertEquals(pikachu, party("buyer"));
        has(s.run("buyer: /bal"), "$999");
    }

    @Test
    void removedAndExpiredPokemonComeBackThroughTheClaimBox() throws Exception {
        s = TestServer.start(dir, "{\"listings\":{\"expireAfterHours\":0}}");
        s.run("join seller", "pokegive seller pikachu level=12 shiny=true", "pokegive seller eevee level=5");
        List<String> both = party("seller");
        s.run("seller: /gts", "seller: click 10", "seller: click 10", "seller: click 22", "seller: click 13", "seller: shift-click 10");
        s.run("seller: /gts", "seller: click 10", "seller: click 10", "seller: click 22", "tick 1200");
        assertEquals(List.of("REMOVED", "EXPIRED"), s.sql("SELECT status FROM listings ORDER BY created_at"));
        assertEquals(List.of(), party("seller"));
        has(s.run("seller: /gts", "seller: click 16"), ": ★ Pikachu | ", ": Eevee | ");
        s.run("seller: click 10", "seller: click 10");
        assertEquals(both.stream().sorted().toList(), party("seller").stream().sorted().toList());
    }
}
