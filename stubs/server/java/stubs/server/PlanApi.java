// Replacement API server's epackage/* and epayment/* endpoints: packages, purchases, and a billing stand-in whose gateway never confirms a payment.
// Store.planGate opens only for a paid purchase valid now. buy_package makes one only for a package priced 0 (the starting data has none)
// or against a payment whose status is "paid", which only test code sets. A pay-as-you-go package is granted unpaid and billed:
// its price becomes the organisation's due, so the gate then answers -4 instead of -3. No run passes the gate.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class PlanApi {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Bucket and folder of the package images on the S3 replacement. */
    private static final String IMAGES = "instaconnect/packages/";
    private final Store store;

    PlanApi(ApiServer server) {
        store = server.store;
        server.on("epackage/active_package_data", request -> {
            JSONArray packages = new JSONArray();
            for (JSONObject item : store.where("packages", "is_active", true)) packages.put(packageView(item));
            return Store.ok().put("package", packages);
        });
        server.on("epackage/current_package_detail", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            JSONObject current = null;
            for (JSONObject purchase : store.where("purchases", "org_id", user.opt("org_id"))) {
                if (purchase.optBoolean("paid") && purchase.optString("valid_till").compareTo(Store.now()) > 0
                        && (current == null || purchase.optLong("purchase_id") > current.optLong("purchase_id"))) current = purchase;
            }
            return current == null ? Store.ok() : Store.ok().put("package", purchaseView(current));
        });
        server.on("epackage/historical_package_detail", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            List<JSONObject> purchases = store.where("purchases", "org_id", user.opt("org_id"));
            Collections.sort(purchases, (a, b) -> Long.compare(b.optLong("purchase_id"), a.optLong("purchase_id")));
            int limit = request.optInt("limit", 20);
            JSONArray page = Store.page(purchases, new JSONObject().put("limit", limit).put("startToken", request.optInt("startToken") * limit));
            JSONArray views = new JSONArray();
            for (int i = 0; i < page.length(); i++) views.put(purchaseView(page.getJSONObject(i)));
            return Store.ok().put("package", views);
        });
        server.on("epackage/buy_package", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            JSONObject item = store.find("packages", "package_id", request.opt("package_id"));
            if (item == null || !item.optBoolean("is_active")) return Store.fail("Package not available");
            boolean payAsYouGo = item.optBoolean("is_pay_as_you_go");
            double price = item.optDouble("price");
            JSONObject payment = null;
            if (!payAsYouGo && price != 0) {
                payment = paidPayment(user.opt("org_id"), price);
                if (payment == null) return Store.fail("Payment for " + item.getString("name") + " has not been received.");
            }
            JSONObject purchase = store.insert("purchases", "purchase_id", new JSONObject().put("org_id", user.opt("org_id")).put("user_id", user.opt("user_id"))
                    .put("package_id", item.opt("package_id")).put("paid", !payAsYouGo).put("bought_on", Store.now())
                    .put("valid_till", Store.format(new Date(System.currentTimeMillis() + item.optLong("validity_days") * DAY)))
                    .put("tx_id", request.opt("tx_id")).put("comments", request.opt("comments")));
            if (payment != null) payment.put("purchase_id", purchase.get("purchase_id"));
            if (payAsYouGo) {
                JSONObject org = store.find("organisations", "org_id", user.opt("org_id"));
                org.put("due_amount", org.optDouble("due_amount", 0) + price).put("currency", item.getString("currency"));
            }
            return Store.ok();
        });
        server.on("epayment/initiate_payment", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            JSONObject payment = store.insert("payments", "payment_ref_id", new JSONObject().put("org_id", user.opt("org_id")).put("user_id", user.opt("user_id"))
                    .put("payment_type", request.optString("payment_type")).put("amount", request.optDouble("amount"))
                    .put("gateway_name", request.optString("gateway_name")).put("tx_key", UUID.randomUUID().toString().replace("-", ""))
                    .put("status", "initiated").put("created_datetime", Store.now()));
            return Store.ok().put("payment_ref_id", String.valueOf(payment.get("payment_ref_id"))).put("tx_key", payment.getString("tx_key"));
        });
        server.on("epayment/update_payment", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            JSONObject payment = store.find("payments", "payment_ref_id", request.opt("payment_ref_id"));
            if (payment == null || !payment.optString("org_id").equals(user.optString("org_id"))
                    || !payment.optString("tx_key").equals(request.optString("payment_hash"))) return Store.fail("Payment not found");
            payment.put("updated_datetime", Store.now());
            // The gateway's word decides, not the "status" the app sends; this stand-in's gateway never reports a payment paid.
            if (!payment.optString("status").equals("paid")) {
                payment.put("status", "declined");
                return Store.fail("Payment declined: the gateway has not received it.");
            }
            if (payment.optString("payment_type").equals("clear_dues") && !payment.has("settled_datetime")) {
                JSONObject org = store.find("organisations", "org_id", payment.opt("org_id"));
                org.put("due_amount", Math.max(0, org.optDouble("due_amount", 0) - payment.optDouble("amount")));
                payment.put("settled_datetime", Store.now());
            }
            return Store.ok();
        });
    }

    private JSONObject user(JSONObject request) throws JSONException {
        return store.find("users", "user_id", request.opt("user"));
    }

    /** A paid buy_package payment of this amount that no purchase has used yet. */
    private JSONObject paidPayment(Object orgId, double amount) throws JSONException {
        for (JSONObject payment : store.where("payments", "org_id", orgId)) {
            if (payment.optString("payment_type").equals("buy_package") && payment.optString("status").equals("paid")
                    && !payment.has("purchase_id") && payment.optDouble("amount") == amount) return payment;
        }
        return null;
    }

    private static JSONObject packageView(JSONObject item) throws JSONException {
        String s3 = System.getProperty("app.s3_url", "https://s3.amazonaws.com");
        return new JSONObject(item.toString()).put("s3Url", s3.replaceAll("/$", "") + "/" + IMAGES + item.optString("image_name"));
    }

    /** The package as bought: reg_datetime is the purchase time in millis, as the screens read it. */
    private JSONObject purchaseView(JSONObject purchase) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return packageView(store.find("packages", "package_id", purchase.opt("package_id"))).put("purchase_id", purchase.get("purchase_id"))
                .put("paid", purchase.optBoolean("paid")).put("valid_till", purchase.optString("valid_till"))
                .put("reg_datetime", format.parse(purchase.getString("bought_on")).getTime());
    }
}
