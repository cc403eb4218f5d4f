/*
 * Turns a product JSON returned by a GET into a body for the matching PUT request and writes it to
 * disk. main opens the input (a file on disk, or the bundled /input.json when that file is
 * absent), parses it with Jackson, hands the root to processJsonNode and saves the result with
 * writeToFile. processJsonNode walks the top-level fields in input order and sends each field to
 * one of three rewriters: null scalars go to checkRewriteNullFields, and containers go to
 * rewriteObjectFields and then rewriteArrayFields, which collapse nested reference objects to
 * their id values. Each output key therefore appears in the same order as its source field in the
 * input.
 */
package nl.daldetor.ovpay.abt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for generating an ABTProducts PUT JSON file based on the GET response for a single product.
 * <p> 
 * <b>Usage</b>: <br>
 * {@code java -jar ABTProductsPUTGenerator.jar [inputPath] [outputPath]} <br>
 * Example: <br>
 * {@code java -jar ABTProductsPUTGenerator.jar abtproducts.json} <br>
 * {@code java -jar ABTProductsPUTGenerator.jar abt/abtproducts/single-product.json abtproducts-put.json} <br>
 * <p>
 * <b>Resource files</b>: <br>
 * <ul>
 * <li>The input path defaults to input.json and the output path defaults to output.json.</li>
 * <li>If the input file does not exist, the built-in resource /input.json is loaded instead.</li>
 * </ul>
 */
public class ABTProductsPUTGenerator {
    /**
     * Shared by every step; all progress, including the full parsed and rewritten JSON, is logged
     * at info level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ABTProductsPUTGenerator.class); 
    
    /**
     * Both positional arguments are optional: with none both defaults apply, with one only the
     * input path changes, and any argument after the second is ignored. The usage hint is logged
     * for every argument count other than two, but processing still continues.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            LOGGER.info("To modify input/output path, use: java -jar ABTProductsPUTGenerator.jar <inputPath> <outputPath>");
        }
        
        String inputFile = (args.length > 0) ? args[0] : "input.json";
        String outputFile = (args.length > 1) ? args[1] : "output.json";

        // The input stream is closed when this block exits, whether parsing, rewriting and writing
        // succeed or one of them throws; exceptions propagate out of main.
        try (var is = getInputStream(inputFile)) {
            var mapper = new ObjectMapper();
            // The root is expected to be a single product object, whose top-level fields
            // processJsonNode walks.
            var jsonNode = mapper.readTree(is);
            
            // productId is read only for the log lines and the URL in the final curl hint;
            // processJsonNode leaves a non-null productId out of the body. get returns null for an
            // absent key, so the input needs a top-level productId.
            Long productId = jsonNode.get("productId").asLong();
            LOGGER.info("Successfully parsed product with productId {} from JSON:\n{}\n", productId, jsonNode.toPrettyString());
            var putJsonNode = processJsonNode(jsonNode);
            writeToFile(putJsonNode, outputFile);
            LOGGER.info("DONE! Modify the output JSON as desired and send it as ABTProducts PUT request body:");
            // {baseUrl} is literal text, because SLF4J treats only an empty {} as a placeholder;
            // the two {} after it receive productId and the output path.
            LOGGER.info("curl -X PUT -H 'Content-Type: application/json' {baseUrl}/abt/abtproducts/1.0/products/{} --data @{}", productId, outputFile);
        }
    }

    /**
     * A path that exists on disk wins. Otherwise the requested name is ignored and the classpath
     * root resource /input.json is returned, whatever name was asked for.
     */
    private static InputStream getInputStream(String filePath) throws IOException {
        var externalResource = new File(filePath);
        if (externalResource.exists()) {
            LOGGER.info("Loading ABTProducts details JSON from external file {}...", externalResource.getAbsolutePath());
            return externalResource.toURI().toURL().openStream();
        }
        LOGGER.info("External file {} not found, using internal resource /input.json...", filePath);
        return ABTProductsPUTGenerator.class.getResourceAsStream("/input.json");
    }
    
    /**
     * Any existing file at the path is removed first, then replaced by a pretty-printed rendering
     * of the node.
     */
    private static void writeToFile(JsonNode jsonNode, String filePath) throws IOException {
        var mapper = new ObjectMapper();
        var outputFile = new File(filePath);
        if (outputFile.exists()) {
            LOGGER.info("Deleting existing output file {}...", filePath);
            outputFile.delete();
        }
        mapper.writerWithDefaultPrettyPrinter()
              .writeValue(outputFile, jsonNode);
        LOGGER.info("Successfully wrote JSON to file {}!", outputFile.getAbsolutePath());
    }
    
    /**
     * Builds a fresh object instead of editing the input; nested lists that need edits are
     * deep-copied first, so the parsed tree is not mutated. Each top-level field is classified by
     * node type: anything that is not an array or object (string, number, boolean or null) counts
     * as a scalar.
     */
    private static JsonNode processJsonNode(JsonNode jsonNode) {
        // The true flag asks the factory to keep decimal values exact rather than normalised;
        // every array built below uses the same kind of factory.
        var newJsonNode = new ObjectNode(new JsonNodeFactory(true));
        jsonNode.fields().forEachRemaining(jsonField -> {
            if (!List.of(JsonNodeType.ARRAY, JsonNodeType.OBJECT).contains(jsonField.getValue().getNodeType())) {
                // Null is tested before the productId/auditTrail exclusion, so a null productId or
                // auditTrail still reaches the output as null, through the default case of
                // checkRewriteNullFields.
                if (jsonField.getValue().isNull()) {
                    checkRewriteNullFields(jsonField, newJsonNode);
                } else if (!jsonField.getKey().equals("productId") && !jsonField.getKey().equals("auditTrail")) {
                    // Every other non-null scalar is copied under its own key; productId and
                    // auditTrail are left out, and main places productId in the request URL
                    // instead.
                    LOGGER.info("Keeping {} as-is...", jsonField.getKey());
                    newJsonNode.put(jsonField.getKey(), jsonField.getValue());
                }
            } else {
                // These two containers are attached unchanged; set links the same node instance
                // rather than a copy, and nothing in this class mutates them afterwards.
                if (List.of("validityPeriod", "productTranslations").contains(jsonField.getKey())) {
                    LOGGER.info("Keeping {} as-is...", jsonField.getKey());
                    newJsonNode.set(jsonField.getKey(), jsonField.getValue());
                } else {
                    // Each rewriter switches on the key and ignores keys it does not know, so at
                    // most one of the two acts on a given container. A container whose key neither
                    // handles, such as an object-valued auditTrail, is dropped from the output.
                    rewriteObjectFields(jsonField, newJsonNode);
                    rewriteArrayFields(jsonField, newJsonNode);
                }
            }
        });
        
        LOGGER.info("Successfully rewritten into PUT JSON:\n{}\n", newJsonNode.toPrettyString());
        return newJsonNode;
    }

    /**
     * Handles top-level fields whose value is JSON null. The seven list fields that
     * rewriteArrayFields renames get the same renaming here, so a null marketSegments becomes
     * marketSegmentIds: null, and the PUT body uses the Id names whether or not the GET returned a
     * list. A null passed to putRawValue is serialised as JSON null.
     */
    private static void checkRewriteNullFields(Map.Entry<String, JsonNode> jsonField, JsonNode newJsonNode) {
        switch (jsonField.getKey()) {
            case "marketSegments":
                LOGGER.info("Rewriting null marketSegments to marketSegmentIds...");
                ((ObjectNode)newJsonNode).putRawValue("marketSegmentIds", null);
                break;
            case "customerSegments":
                LOGGER.info("Rewriting null customerSegments to customerSegmentIds...");
                ((ObjectNode)newJsonNode).putRawValue("customerSegmentIds", null);
                break;
            case "allowedGboAgeProfiles":
                LOGGER.info("Rewriting null allowedGboAgeProfiles to allowedGboAgeProfileIds...");
                ((ObjectNode)newJsonNode).putRawValue("allowedGboAgeProfileIds", null);
                break;
            case "mandatoryCustomerDataItems":
                LOGGER.info("Rewriting null mandatoryCustomerDataItems to mandatoryCustomerDataItemIds...");
                ((ObjectNode)newJsonNode).putRawValue("mandatoryCustomerDataItemIds", null);
                break;
            case "requiredGboPersonalAttributes":
                LOGGER.info("Rewriting null requiredGboPersonalAttributes to requiredGboPersonalAttributeIds...");
                ((ObjectNode)newJsonNode).putRawValue("requiredGboPersonalAttributeIds", null);
                break;
            case "tokenTypes":
                LOGGER.info("Rewriting null tokenTypes to tokenTypeIds...");
                ((ObjectNode)newJsonNode).putRawValue("tokenTypeIds", null);
                break;
            case "serviceOptions":
                LOGGER.info("Rewriting null serviceOptions to serviceOptionIds...");
                ((ObjectNode)newJsonNode).putRawValue("serviceOptionIds", null);
                break;
            // Every other null stays null under its original key. This covers object fields such
            // as productOwner, which is not turned into productOwnerId, and lists that keep their
            // name, such as sellingPeriods, purchasePrices and the two product lists.
            default:
                LOGGER.info("Keeping {} as-is...", jsonField.getKey());
                ((ObjectNode)newJsonNode).put(jsonField.getKey(), jsonField.getValue());
                break;
        }
    }

    /**
     * Collapses a reference object to the numeric id it carries, written under the id's own name.
     * For example, productOwner {productOwnerId: 12, ...} becomes productOwnerId: 12, and every
     * other field of the object is discarded. Only four keys are handled; objects under any other
     * key fall through and are not written.
     */
    private static void rewriteObjectFields(Map.Entry<String, JsonNode> jsonField, JsonNode newJsonNode) {
        switch (jsonField.getKey()) {
            case "productOwner": {
                LOGGER.info("Rewriting productOwner to productOwnerId...");
                // asLong converts numbers and numeric text; a value that cannot be read as a
                // number becomes 0.
                Long productOwnerId = jsonField.getValue().get("productOwnerId").asLong();
                ((ObjectNode)newJsonNode).put("productOwnerId", productOwnerId);
                break;
            }
            case "productCategory": {
                LOGGER.info("Rewriting productCategory to productCategoryId...");
                Long productCategoryId = jsonField.getValue().get("productCategoryId").asLong();
                ((ObjectNode)newJsonNode).put("productCategoryId", productCategoryId);
                break;
            }
            case "paymentMoment": {
                LOGGER.info("Rewriting paymentMoment to paymentMomentId...");
                Long paymentMomentId = jsonField.getValue().get("paymentMomentId").asLong();
                ((ObjectNode)newJsonNode).put("paymentMomentId", paymentMomentId);        
                break;
            }
            case "requiredCustomerLevel": {
                LOGGER.info("Rewriting requiredCustomerLevel to requiredCustomerLevelId...");
                Long requiredCustomerLevelId = jsonField.getValue().get("requiredCustomerLevelId").asLong();
                ((ObjectNode)newJsonNode).put("requiredCustomerLevelId", requiredCustomerLevelId);     
                break;
            }
            default:
                break;
        }
    }

    /**
     * Turns lists of reference objects into lists of plain ids, strips product names from product
     * references, and normalises the nested lists inside selling periods. The first seven cases
     * share one pattern: walk the array, read one id field from each element, and put the
     * collected longs under the Id-suffixed key. For example, marketSegments [{marketSegmentId: 3,
     * ...}, {marketSegmentId: 7, ...}] becomes marketSegmentIds [3, 7]. An empty source list
     * yields an empty array, not null.
     */
    private static void rewriteArrayFields(Map.Entry<String, JsonNode> jsonField, JsonNode newJsonNode) {
        switch (jsonField.getKey()) {
            case "marketSegments": {
                LOGGER.info("Rewriting marketSegments to marketSegmentIds...");
                if (jsonField.getValue() != null) {
                    // The ids are gathered in a detached array and then copied into the array made
                    // by putArray, so the output key is added only after every element has been
                    // read.
                    var marketSegmentIds = new ArrayNode(new JsonNodeFactory(true));
                    ((ArrayNode)jsonField.getValue()).elements().forEachRemaining(marketSegment ->
                        marketSegmentIds.add(marketSegment.get("marketSegmentId").asLong()));
                    ((ObjectNode)newJsonNode).putArray("marketSegmentIds").addAll(marketSegmentIds);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("marketSegmentIds", null);
                }
                break;
            }
            case "customerSegments": {
                LOGGER.info("Rewriting customerSegments to customerSegmentIds...");
                if (jsonField.getValue() != null) {
                    var customerSegmentIds = new ArrayNode(new JsonNodeFactory(true));
                    ((ArrayNode)jsonField.getValue()).elements().forEachRemaining(customerSegment -> 
                        customerSegmentIds.add(customerSegment.get("customerSegmentId").asLong()));
                    ((ObjectNode)newJsonNode).putArray("customerSegmentIds").addAll(customerSegmentIds);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("customerSegmentIds", null);
                }
                break;
            }
            case "allowedGboAgeProfiles": {
                LOGGER.info("Rewriting allowedGboAgeProfiles to allowedGboAgeProfileIds...");
                if (jsonField.getValue() != null) {
                    // Each element is read by its gboAgeProfileId field, while the output key
                    // keeps the allowed prefix.
                    var allowedGboAgeProfileIds = new ArrayNode(new JsonNodeFactory(true));
                    ((ArrayNode)jsonField.getValue()).elements().forEachRemaining(allowedGboAgeProfile -> 
                        allowedGboAgeProfileIds.add(allowedGboAgeProfile.get("gboAgeProfileId").asLong()));
                    ((ObjectNode)newJsonNode).putArray("allowedGboAgeProfileIds").addAll(allowedGboAgeProfileIds);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("allowedGboAgeProfileIds", null);
                }
                break;
            }
            case "tokenTypes": {
                LOGGER.info("Rewriting tokenTypes to tokenTypeIds...");
                if (jsonField.getValue() != null) {
                    var tokenTypeIds = new ArrayNode(new JsonNodeFactory(true));
                    ((ArrayNode)jsonField.getValue()).elements().forEachRemaining(tokenType -> 
                        tokenTypeIds.add(tokenType.get("tokenTypeId").asLong()));
                    ((ObjectNode)newJsonNode).putArray("tokenTypeIds").addAll(tokenTypeIds);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("tokenTypeIds", null);
                }
                break;
            }
            case "mandatoryCustomerDataItems": {
                LOGGER.info("Rewriting mandatoryCustomerDataItems to mandatoryCustomerDataItemIds...");
                if (jsonField.getValue() != null) {
                    var mandatoryCustomerDataItemIds = new ArrayNode(new JsonNodeFactory(true));
                    ((ArrayNode)jsonField.getValue()).elements().forEachRemaining(mandatoryCustomerDataItem -> 
                        mandatoryCustomerDataItemIds.add(mandatoryCustomerDataItem.get("mandatoryCustomerDataItemId").asLong()));
                    ((ObjectNode)newJsonNode).putArray("mandatoryCustomerDataItemIds").addAll(mandatoryCustomerDataItemIds);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("mandatoryCustomerDataItemIds", null);
                }
                break;
            }
            case "requiredGboPersonalAttributes": {
                LOGGER.info("Rewriting requiredGboPersonalAttributes to requiredGboPersonalAttributeIds...");
                if (jsonField.getValue() != null) {
                    var requiredGboPersonalAttributeIds = new ArrayNode(new JsonNodeFactory(true));
                    ((ArrayNode)jsonField.getValue()).elements().forEachRemaining(requiredGboPersonalAttribute -> 
                        requiredGboPersonalAttributeIds.add(requiredGboPersonalAttribute.get("requiredGboPersonalAttributeId").asLong()));
                    ((ObjectNode)newJsonNode).putArray("requiredGboPersonalAttributeIds").addAll(requiredGboPersonalAttributeIds);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("requiredGboPersonalAttributeIds", null);
                }
                break;
            }
            case "serviceOptions": {
                LOGGER.info("Rewriting serviceOptions to serviceOptionIds...");
                if (jsonField.getValue() != null) {
                    var serviceOptionIds = new ArrayNode(new JsonNodeFactory(true));
                    ((ArrayNode)jsonField.getValue()).elements().forEachRemaining(serviceOption -> 
                    serviceOptionIds.add(serviceOption.get("serviceOptionId").asLong()));
                    ((ObjectNode)newJsonNode).putArray("serviceOptionIds").addAll(serviceOptionIds);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("serviceOptionIds", null);
                }
                break;
            }
            // Elements keep every field except productName; the deep copy lets productName be
            // removed without touching the parsed input. An element without productName is left as
            // it is, because removing an absent key does nothing.
            case "incompatibleProducts": {
                LOGGER.info("Rewriting incompatibleProducts to remove product names...");
                if (jsonField.getValue() != null) {
                    var incompatibleProducts = ((ArrayNode)jsonField.getValue()).deepCopy();
                    incompatibleProducts.elements().forEachRemaining(incompatibleProduct -> { 
                        ((ObjectNode)incompatibleProduct).remove("productName");
                    });
                    ((ObjectNode)newJsonNode).putArray("incompatibleProducts").addAll(incompatibleProducts);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("incompatibleProducts", null);
                }
                break;
            }
            case "requiredProducts": {
                LOGGER.info("Rewriting requiredProducts to remove product names...");
                if (jsonField.getValue() != null) {
                    var requiredProducts = ((ArrayNode)jsonField.getValue()).deepCopy();
                    requiredProducts.elements().forEachRemaining(requiredProduct -> {
                        ((ObjectNode)requiredProduct).remove("productName");
                    });
                    ((ObjectNode)newJsonNode).putArray("requiredProducts").addAll(requiredProducts);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("requiredProducts", null);
                }
                break;
            }   
            // Each selling period is deep-copied and edited in place: the nested salesTouchpoint
            // object is replaced by its salesTouchpointId, and the forbiddenPaymentMethods and
            // sellingPrices lists are normalised. Removing and re-adding a key moves it to the end
            // of the period's field order.
            case "sellingPeriods": {
                if (jsonField.getValue() != null) {
                    LOGGER.info("Rewriting salesTouchpoint in sellingPeriods to salesTouchpointId...");
                    var sellingPeriods = ((ArrayNode)jsonField.getValue()).deepCopy();
                    sellingPeriods.elements().forEachRemaining(sellingPeriod -> {
                        // The id is read into a local before the object is removed, so put can
                        // append salesTouchpointId and then salesTouchpoint can be deleted.
                        Long salesTouchpointId = sellingPeriod.get("salesTouchpoint").get("salesTouchpointId").asLong();
                        ((ObjectNode)sellingPeriod).put("salesTouchpointId", salesTouchpointId);
                        ((ObjectNode)sellingPeriod).remove("salesTouchpoint");

                        // The check is on key presence. A period without the key stays without it,
                        // while a JSON null value passes the check, yields no elements and so ends
                        // as forbiddenPaymentMethodIds: null.
                        if (sellingPeriod.get("forbiddenPaymentMethods") != null) {
                            LOGGER.info("Rewriting forbiddenPaymentMethods to forbiddenPaymentMethodIds...");
                            var forbiddenPaymentMethodIds = new ArrayNode(new JsonNodeFactory(true));
                            sellingPeriod.get("forbiddenPaymentMethods").elements().forEachRemaining(forbiddenPaymentMethod -> {
                                forbiddenPaymentMethodIds.add(forbiddenPaymentMethod.get("forbiddenPaymentMethodId").asLong());
                            });
                            ((ObjectNode)sellingPeriod).remove("forbiddenPaymentMethods");
                            // Unlike the top-level lists, an empty id list here becomes null
                            // rather than []: for example, [] becomes null and
                            // [{forbiddenPaymentMethodId: 2}] becomes [2].
                            if (!forbiddenPaymentMethodIds.isEmpty())
                                ((ObjectNode)sellingPeriod).putArray("forbiddenPaymentMethodIds").addAll(forbiddenPaymentMethodIds);
                            else
                                ((ObjectNode)sellingPeriod).putRawValue("forbiddenPaymentMethodIds", null);
                        }
                        // A JSON null is left in place unchanged; a non-null value is treated as
                        // an array, copied and re-added, and an empty array is also written as
                        // null.
                        if (!sellingPeriod.get("sellingPrices").isNull()) {
                            LOGGER.info("Deep-copying sellingPrices...");
                            var sellingPrices = ((ArrayNode)sellingPeriod.get("sellingPrices")).deepCopy();
                            ((ObjectNode)sellingPeriod).remove("sellingPrices");
                            if (!sellingPrices.isEmpty()) 
                                ((ObjectNode)sellingPeriod).putArray("sellingPrices").addAll(sellingPrices);
                            else 
                                ((ObjectNode)sellingPeriod).putRawValue("sellingPrices", null);
                        }
                    });
                    ((ObjectNode)newJsonNode).putArray("sellingPeriods").addAll(sellingPeriods);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("sellingPeriods", null);
                }
                break;
            }
            case "purchasePrices": {
                // Copied whole, without renaming anything inside the entries; the deep copy keeps
                // the output separate from the parsed input.
                LOGGER.info("Deep-copying purchasePrices...");
                if (!jsonField.getValue().isNull()) {
                    var purchasePrices = ((ArrayNode)jsonField.getValue()).deepCopy();
                    ((ObjectNode)newJsonNode).putArray("purchasePrices").addAll(purchasePrices);
                } else {
                    ((ObjectNode)newJsonNode).putRawValue("purchasePrices", null);
                }
                break;
            }
            // Any other container key falls through here without output, including the object keys
            // that rewriteObjectFields has just handled.
            default:
                break;
        }
    }
}
