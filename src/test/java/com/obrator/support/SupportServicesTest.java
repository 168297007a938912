/*
 * Checks how CsvService maps rows by header and which settings JsonService applies when writing
 * and reading objects.
 */
package com.obrator.support;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SupportServicesTest {

    @Test
    void csvReadMapsRowsByTrimmedHeader() {
        // The header " name" is trimmed to "name", and so is the value " ann". The row "2," has an
        // empty name that is left out of its map, and the all-empty row "," yields no row at all.
        List<Map<String, String>> rows = new CsvService().read("id, name\r\n1, ann\n2,\n,\n3;x, bob");
        // The default delimiter is a comma, so "3;x" stays one value.
        assertEquals(List.of(Map.of("id", "1", "name", "ann"), Map.of("id", "2"), Map.of("id", "3;x", "name", "bob")), rows);
        assertEquals(List.of(Map.of("a", "1", "b", "2")), new CsvService().read("a;b\n1;2", ";"));
        assertTrue(new CsvService().read("").isEmpty());
    }

    @Test
    void csvRefusesDuplicateHeader() {
        assertThrows(RuntimeException.class, () -> new CsvService().read("id,id\n1,2"));
    }

    /**
     * Public fields let Jackson bind the item without accessors; count is a boxed Integer so it
     * can stay null.
     */
    public static class Item {
        public String name;
        public Integer count;
    }

    @Test
    void jsonWritesWithoutNullsAndReadsIgnoringUnknownFields() throws Exception {
        JsonService json = new JsonService();
        Item item = new Item();
        item.name = "pen";
        // count is null and is left out of the output.
        assertEquals("{\"name\":\"pen\"}", json.writeValueAsString(item));

        // The unknown field "extra" is skipped rather than raising an error.
        Item read = json.readValue("{\"name\":\"ink\",\"count\":2,\"extra\":1}", Item.class);
        assertEquals("ink", read.name);
        assertEquals(2, read.count);
        // A TypeReference keeps the generic Map type that a plain Class argument would lose.
        assertEquals(Map.of("a", 1), json.readValue("{\"a\":1}", new TypeReference<Map<String, Integer>>() { }));
    }
}
