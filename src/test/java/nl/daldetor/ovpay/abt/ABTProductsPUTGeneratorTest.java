/*
 * Tests ABTProductsPUTGenerator by calling its main entry point with an input and an output path
 * inside a JUnit temporary folder, catching standard error to read the logged curl command. Most
 * tests go through convert, which writes the given JSON as get.json, runs main and parses the
 * written put.json. The whole resulting tree is compared with an expected tree, so renamed,
 * flattened and dropped fields are all checked at once. Each test gets its own temporary folder,
 * while the mapper is shared.
 */
package nl.daldetor.ovpay.abt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ABTProductsPUTGenerator.main as the jar does, on files in a temporary folder.
 */
class ABTProductsPUTGeneratorTest {
    /**
     * Parses both expected and actual JSON, so equality compares tree structure, and object key
     * order does not matter.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    /**
     * Runs main with the given arguments and returns what it logged.
     */
    private String runMain(String... args) throws Exception {
        var log = new ByteArrayOutputStream();
        var stderr = System.err;
        // Autoflush makes sure everything main prints reaches the buffer before it is read back.
        System.setErr(new PrintStream(log, true));
        try {
            ABTProductsPUTGenerator.main(args);
        } finally {
            // Restored in finally so that a main that throws, as in the last test, does not leave
            // standard error redirected for later tests.
            System.setErr(stderr);
        }
        return log.toString();
    }

    /**
     * Writes json as the GET response, converts it and returns the PUT body that was written.
     */
    private JsonNode convert(String json) throws Exception {
        var in = Files.writeString(dir.resolve("get.json"), json);
        var out = dir.resolve("put.json");
        runMain(in.toString(), out.toString());
        // Reading fails if main did not create the output file, so a missing PUT body shows up as
        // an exception.
        return MAPPER.readTree(out.toFile());
    }

    @Test
    void convertsGetResponseIntoPutBodyReplacingOutputAndLogsCurl() throws Exception {
        var in = Files.writeString(dir.resolve("get.json"), """
            {"productId": 42, "productName": "Pass", "auditTrail": "x",
             "productOwner": {"productOwnerId": 12, "name": "Owner"},
             "marketSegments": [{"marketSegmentId": 3}, {"marketSegmentId": 7}]}""");
        // The output file starts with non-JSON text, so a successful parse proves main replaced it
        // rather than appending.
        var out = Files.writeString(dir.resolve("put.json"), "old content that is not JSON");

        var log = runMain(in.toString(), out.toString());

        // productId and auditTrail disappear, the productOwner object collapses to productOwnerId
        // 12, and the two segment objects become the id list [3, 7].
        assertEquals(MAPPER.readTree("""
            {"productName": "Pass", "productOwnerId": 12, "marketSegmentIds": [3, 7]}"""),
            MAPPER.readTree(out.toFile()));
        // The productId 42 ends up in the URL path, and the data reference uses the output path
        // exactly as passed in.
        assertTrue(log.contains("/abt/abtproducts/1.0/products/42 --data @" + out), log);
    }

    @Test
    void missingInputFileFallsBackToBundledSample() throws Exception {
        var out = dir.resolve("put.json");

        // The input path does not exist, which makes main fall back to the bundled sample, whose
        // productId 1001 shows in the logged URL.
        var log = runMain(dir.resolve("nothere.json").toString(), out.toString());

        var put = MAPPER.readTree(out.toFile());
        // Only key presence is checked, since the exact content of the bundled sample is not
        // pinned here.
        assertTrue(put.has("productOwnerId") && put.has("marketSegmentIds") && put.has("sellingPeriods"), put.toString());
        assertTrue(log.contains("using internal resource /input.json"), log);
        assertTrue(log.contains("/abt/abtproducts/1.0/products/1001 --data @" + out), log);
    }

    @Test
    void rewritesTopLevelFields() throws Exception {
        var put = convert("""
            {"productId": 1, "auditTrail": "x", "price": 2.50, "active": true, "description": null,
             "productOwner": null, "customerSegments": null, "tokenTypes": null, "serviceOptions": null,
             "marketSegments": null, "allowedGboAgeProfiles": null, "mandatoryCustomerDataItems": null,
             "requiredGboPersonalAttributes": null,
             "productCategory": {"productCategoryId": 4}, "paymentMoment": {"paymentMomentId": 5},
             "requiredCustomerLevel": {"requiredCustomerLevelId": 6},
             "validityPeriod": {"from": "2026-01-01"}, "productTranslations": [{"language": "nl"}],
             "unknownList": [1], "unknownObject": {"a": 1}}""");

        // Null lists keep null under their Id-suffixed names, while a null productOwner keeps its
        // own name. Single-id objects flatten to their ids. validityPeriod and productTranslations
        // pass through unchanged, and the unknown fields are dropped.
        assertEquals(MAPPER.readTree("""
            {"price": 2.50, "active": true, "description": null, "productOwner": null,
             "customerSegmentIds": null, "tokenTypeIds": null, "serviceOptionIds": null,
             "marketSegmentIds": null, "allowedGboAgeProfileIds": null, "mandatoryCustomerDataItemIds": null,
             "requiredGboPersonalAttributeIds": null,
             "productCategoryId": 4, "paymentMomentId": 5, "requiredCustomerLevelId": 6,
             "validityPeriod": {"from": "2026-01-01"}, "productTranslations": [{"language": "nl"}]}"""), put);
    }

    @Test
    void rewritesListsIntoIdListsAndDropsProductNames() throws Exception {
        var put = convert("""
            {"productId": 1, "marketSegments": [],
             "customerSegments": [{"customerSegmentId": 1}, {"customerSegmentId": 2}],
             "allowedGboAgeProfiles": [{"gboAgeProfileId": 3}],
             "tokenTypes": [{"tokenTypeId": 4}],
             "mandatoryCustomerDataItems": [{"mandatoryCustomerDataItemId": 5}],
             "requiredGboPersonalAttributes": [{"requiredGboPersonalAttributeId": 6}],
             "serviceOptions": [{"serviceOptionId": 7}],
             "incompatibleProducts": [{"productId": 8, "productName": "A"}],
             "requiredProducts": [{"productId": 9, "productName": "B"}],
             "purchasePrices": [{"amount": 10}]}""");

        // An empty list stays empty, so marketSegments [] becomes marketSegmentIds []. Product
        // references lose only productName, and purchasePrices is copied as is.
        assertEquals(MAPPER.readTree("""
            {"marketSegmentIds": [], "customerSegmentIds": [1, 2], "allowedGboAgeProfileIds": [3],
             "tokenTypeIds": [4], "mandatoryCustomerDataItemIds": [5], "requiredGboPersonalAttributeIds": [6],
             "serviceOptionIds": [7], "incompatibleProducts": [{"productId": 8}],
             "requiredProducts": [{"productId": 9}], "purchasePrices": [{"amount": 10}]}"""), put);
    }

    @Test
    void rewritesSellingPeriods() throws Exception {
        var put = convert("""
            {"productId": 1, "sellingPeriods": [
              {"from": "a", "salesTouchpoint": {"salesTouchpointId": 1},
               "forbiddenPaymentMethods": [{"forbiddenPaymentMethodId": 2}, {"forbiddenPaymentMethodId": 3}],
               "sellingPrices": []},
              {"salesTouchpoint": {"salesTouchpointId": 4}, "forbiddenPaymentMethods": [], "sellingPrices": [{"amount": 5}]},
              {"salesTouchpoint": {"salesTouchpointId": 6}, "forbiddenPaymentMethods": null, "sellingPrices": null}]}""");

        // Empty lists inside a period become null. For example, the first period's sellingPrices
        // [] becomes null, while its forbiddenPaymentMethods become [2, 3]. The second period's
        // empty forbiddenPaymentMethods likewise becomes null.
        assertEquals(MAPPER.readTree("""
            {"sellingPeriods": [
              {"from": "a", "salesTouchpointId": 1, "forbiddenPaymentMethodIds": [2, 3], "sellingPrices": null},
              {"salesTouchpointId": 4, "forbiddenPaymentMethodIds": null, "sellingPrices": [{"amount": 5}]},
              {"salesTouchpointId": 6, "forbiddenPaymentMethodIds": null, "sellingPrices": null}]}"""), put);
    }

    @Test
    void responseWithoutProductIdEndsTheRun() throws Exception {
        // Without productId there is nothing to build the URL from, and the NullPointerException
        // escapes main uncaught.
        assertThrows(NullPointerException.class, () -> convert("{\"productName\": \"Pass\"}"));
    }
}
