/*
 * Registers the wallet, payment-QR and referral-agent routes on the StubServer, with balances kept
 * on the account JSON records. add() changes a balance and rounds it to cents. Each movement adds
 * a wallet_transactions row through record(); a transfer writes a negative row for the sender and
 * a positive RECEIVED_PAYMENT row for the recipient, both with the same reference number. A scan
 * payment needs a token from a resolve route: tokenValid checks that the token names the
 * recipient, and spendToken removes it only after the balance check, so a payment refused for low
 * balance leaves the token usable. The send-money routes store each reply under its
 * idempotency_key in processed_payments and return that stored reply when the key comes again.
 * Monitoring counts the employee's referrals for each card, and the last three cards match
 * commission_status instead of status.
 */
package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;


import static com.dorvizo.stubserver.StubServer.CUSTOMER;
import static com.dorvizo.stubserver.StubServer.EMPLOYEE;
import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * Employee wallet paths (dashboard, my QR, send money, pay a customer, payout, cash-out, history),
 * the payment QR resolve paths of both sides, and the referral agent's form, referral and monitoring.
 * Balances are wallet_balance / payout_balance on the employee and customer records; every movement
 * is a row of "wallet_transactions" (amount signed: negative leaves that owner's wallet).
 */
final class WalletRoutes {

    static final String EMPLOYEE_QR = "OCTAPAY|EMPLOYEE|V1|";
    static final String CUSTOMER_QR = "OCTAFIBER|CUSTOMER|V1|";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Monitoring cards: type, title, description, and the referral status (commission status for the last three) counted. */
    private static final String[][] CARDS = {
            {"PENDING_REVIEW", "Pending Review", "Referrals waiting for review.", "PENDING_REVIEW"},
            {"WAITING_PAYMENT", "Waiting Payment", "Waiting for the installation payment.", "WAITING_PAYMENT"},
            {"FOR_INSTALLATION", "For Installation", "Paid, waiting for installation.", "FOR_INSTALLATION"},
            {"FOR_ACTIVATION", "For Activation", "Installed, waiting for activation.", "FOR_ACTIVATION"},
            {"ACTIVE", "Active", "Activated referrals.", "ACTIVE"},
            {"QUALIFIED_COMMISSION", "Qualified Commission", "Commission earned, not yet processed.", "QUALIFIED"},
            {"PENDING_RELEASE", "Pending Release", "Commission being released.", "PENDING_RELEASE"},
            {"RELEASED_COMMISSION", "Released Commission", "Commission paid out.", "RELEASED"}
    };

    private WalletRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/mobile/employee-agent-dashboard", EMPLOYEE, r -> {
            JsonArray recent = new JsonArray();
            for (JsonObject t : movements(s, "EMPLOYEE", no(r.account), null, null, 20)) {
                recent.add(obj("transaction_type", t.get("type"), "amount", Math.abs(money(t, "amount")),
                        "reference_no", t.get("reference_no"), "status", t.get("status"), "created_at", t.get("created_at")));
            }
            return ok("Dashboard loaded.",
                    "employee", obj("employee_no", no(r.account), "full_name", r.account.get("full_name")),
                    "wallet", obj("balance", money(r.account, "wallet_balance"), "payout_earnings", money(r.account, "payout_balance")),
                    "recent_transactions", recent);
        });

        s.route("GET", "api/mobile/wallet/my-payment-qr", EMPLOYEE, r -> {
            String name = r.account.get("full_name").getAsString();
            return ok("QR ready.", "data", obj("qr_payload", EMPLOYEE_QR + no(r.account),
                    "share_text", "Scan my OCTAPAY QR to send money to " + name + " (" + no(r.account) + ").",
                    "employee_name", name, "employee_no", no(r.account)));
        });

        s.route("POST", "api/customer/mobile/payment-qr/resolve", "any", r -> {
            JsonObject employee = fromQr(s, r.param("qr_value"), EMPLOYEE_QR, EMPLOYEE, "employee_no");
            if (employee == null) return fail(404, "QR code is not a registered OCTAPAY employee.");
            if (employee == r.account) return fail(422, "You cannot pay your own QR code.");
            return ok("Recipient verified.", "data", obj("recipient_employee_id", employee.get("id").getAsInt(),
                    "recipient_employee_no", no(employee), "recipient_name", employee.get("full_name"),
                    "company_name", "DorviZo", "branch_name", employee.get("department"),
                    "position", employee.get("position_name"), "employment_status", "ACTIVE",
                    "payment_token", paymentToken(s, EMPLOYEE, no(employee))));
        });

        s.route("POST", "api/mobile/wallet/resolve-customer-payment-qr", EMPLOYEE, r -> {
            JsonObject customer = fromQr(s, r.param("qr_value"), CUSTOMER_QR, CUSTOMER, "customer_no");
            if (customer == null) return fail(404, "QR code is not a registered OCTA customer.");
            return ok("Recipient verified.", "data", obj("recipient_customer_id", customer.get("id").getAsInt(),
                    "recipient_customer_no", customer.get("customer_no"), "recipient_name", customer.get("full_name"),
                    "payment_token", paymentToken(s, CUSTOMER, customer.get("customer_no").getAsString())));
        });

        s.route("POST", "api/mobile/employee-send-money", EMPLOYEE, r -> {
            JsonObject earlier = processed(s, r);
            if (earlier != null) return StubServer.raw(200, earlier);
            String amountError = checkAmount(r);
            if (amountError != null) return fail(422, amountError);
            boolean scan = "true".equalsIgnoreCase(r.param("scan_to_pay"));
            JsonObject recipient = scan ? s.find(EMPLOYEE, "id", r.param("recipient_employee_id"))
                    : s.find(EMPLOYEE, "employee_no", r.param("account_number"));
            if (recipient == null) return fail(404, "Recipient employee not found.");
            if (!scan && !recipient.get("full_name").getAsString().equalsIgnoreCase(String.valueOf(r.param("account_name")).trim())) {
                return fail(422, "Account name does not match the employee number.");
            }
            if (recipient == r.account) return fail(422, "You cannot send money to your own account.");
            if (scan && !tokenValid(s, r.param("payment_token"), EMPLOYEE, no(recipient))) {
                return fail(422, "The payment QR has expired. Scan it again.");
            }
            double amount = Double.parseDouble(r.param("amount"));
            if (amount > money(r.account, "wallet_balance")) return fail(422, "Insufficient wallet balance.");
            if (scan) spendToken(s, r.param("payment_token"));
            String type = scan ? "SCAN_PAYMENT" : "SENT_PAYMENT";
            JsonObject reply = transfer(s, r, recipient, type, amount);
            reply.add("recipient", obj("employee_no", no(recipient), "full_name", recipient.get("full_name")));
            return remember(s, r, reply);
        });

        s.route("POST", "api/mobile/employee-send-money-to-customer", EMPLOYEE, r -> {
            JsonObject earlier = processed(s, r);
            if (earlier != null) return StubServer.raw(200, earlier);
            String amountError = checkAmount(r);
            if (amountError != null) return fail(422, amountError);
            JsonObject customer = s.find(CUSTOMER, "customer_no", r.param("recipient_customer_no"));
            if (customer == null || !customer.get("id").getAsString().equals(r.param("recipient_customer_id"))) {
                return fail(404, "Recipient customer not found.");
            }
            if (!tokenValid(s, r.param("payment_token"), CUSTOMER, customer.get("customer_no").getAsString())) {
                return fail(422, "The payment QR has expired. Scan it again.");
            }
            double amount = Double.parseDouble(r.param("amount"));
            if (amount > money(r.account, "wallet_balance")) return fail(422, "Insufficient employee wallet balance.");
            spendToken(s, r.param("payment_token"));
            return remember(s, r, transfer(s, r, customer, "CUSTOMER_PAYMENT", amount));
        });

        s.route("POST", "api/mobile/employee-payout-transfer", EMPLOYEE, r -> payoutTransfer(s, r));

        s.route("GET", "api/mobile/employee-cashout-channels", EMPLOYEE, r -> {
            JsonObject cashout = s.db.getAsJsonObject("employee_cashout");
            JsonArray channels = new JsonArray();
            for (JsonElement code : cashout.getAsJsonArray("channels")) {
                channels.add(obj("channel_code", code.getAsString(),
                        "logo_url", s.baseUrl() + "storage/employee-cashout/" + code.getAsString() + ".png"));
            }
            return ok("Channels loaded.", "processing_fee", money(cashout, "processing_fee"), "channels", channels);
        });

        s.route("GET", "storage/employee-cashout/{file}", null, r -> StubServer.logo(96, 48, r.param("file").replace(".png", "")));

        s.route("POST", "api/mobile/employee-cashout", EMPLOYEE, r -> {
            JsonObject cashout = s.db.getAsJsonObject("employee_cashout");
            String amountError = checkAmount(r);
            if (amountError != null) return fail(422, amountError);
            String channel = String.valueOf(r.param("channel_code"));
            if (!cashout.getAsJsonArray("channels").toString().contains("\"" + channel + "\"")) {
                return fail(422, "Unknown cash-out channel.");
            }
            if (blank(r.param("account_name")) || blank(r.param("account_number"))) {
                return fail(422, "Account name and number are required.");
            }
            double amount = Double.parseDouble(r.param("amount"));
            double fee = money(cashout, "processing_fee");
            if (amount + fee > money(r.account, "wallet_balance")) return fail(422, "Insufficient wallet balance.");
            add(r.account, "wallet_balance", -(amount + fee));
            String reference = record(s, r.account, "CASHOUT", -amount, fee,
                    channel + " " + r.param("account_number") + " (" + r.param("account_name") + ")", "Cash out", now());
            return ok("Cash out submitted successfully.", "reference_id", reference, "status", "SUCCESS", "processing_fee", fee);
        });

        s.route("GET", "api/mobile/employee-wallet-history", EMPLOYEE, r -> {
            int limit = blank(r.param("limit")) ? 50 : Integer.parseInt(r.param("limit"));
            JsonArray history = new JsonArray();
            for (JsonObject t : movements(s, "EMPLOYEE", no(r.account), r.param("type"), r.param("status"), limit)) {
                double amount = Math.abs(money(t, "amount"));
                history.add(obj("source_type", t.get("type"), "code", t.get("reference_no"), "transaction_date", t.get("created_at"),
                        "status", t.get("status"), "amount", amount, "fee", money(t, "fee"), "total_amount", amount + money(t, "fee"),
                        "direction", money(t, "amount") < 0 ? "OUT" : "IN", "counterparty_name", t.get("counterparty_name")));
            }
            return ok("History loaded.", "history", history);
        });

        s.route("GET", "api/customer/mobile/agent/form-data", "any", r ->
                ok("Form data loaded.", "plans", s.list("referral_plans")));

        s.route("POST", "api/customer/mobile/agent/referral", "any", r -> {
            for (String field : new String[]{"full_name", "contact_no", "address", "plan_code"}) {
                if (blank(r.param(field))) return fail(422, "The " + field.replace('_', ' ') + " is required.");
            }
            JsonObject plan = s.find("referral_plans", "plan_code", r.param("plan_code"));
            if (plan == null) return fail(422, "Unknown plan.");
            if (!r.files.containsKey("government_id_image") || !r.files.containsKey("nbi_clearance_image")) {
                return fail(422, "Government ID and NBI clearance images are required.");
            }
            boolean employee = r.account.has("employee_no");
            String stamp = now().format(STAMP);
            int id = s.nextId("referrals");
            JsonObject referral = obj("id", id, "referral_no", String.format(Locale.US, "REF-%04d", id),
                    "referrer_type", employee ? "EMPLOYEE" : "CUSTOMER",
                    "referrer_no", r.account.get(employee ? "employee_no" : "customer_no"),
                    "full_name", r.param("full_name").trim(), "contact_no", r.param("contact_no").trim(),
                    "address", r.param("address").trim(), "plan_code", plan.get("plan_code"), "plan_name", plan.get("plan_name"),
                    "status", "PENDING_REVIEW",
                    "government_id_image_bytes", r.files.get("government_id_image").length,
                    "nbi_clearance_image_bytes", r.files.get("nbi_clearance_image").length,
                    "created_at", stamp, "updated_at", stamp);
            s.list("referrals").add(referral);
            return ok("Referral submitted. We will review it shortly.", "referral_no", referral.get("referral_no"));
        });

        s.route("GET", "api/mobile/agent/monitoring", EMPLOYEE, r -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : s.list("referrals")) {
                JsonObject ref = e.getAsJsonObject();
                if ("EMPLOYEE".equals(text(ref, "referrer_type")) && no(r.account).equals(text(ref, "referrer_no"))) mine.add(ref);
            }
            JsonArray items = new JsonArray();
            for (int i = 0; i < CARDS.length; i++) {
                String[] card = CARDS[i];
                boolean commission = i >= 5;
                int count = 0;
                double amount = 0;
                for (JsonObject ref : mine) {
                    if (card[3].equalsIgnoreCase(text(ref, commission ? "commission_status" : "status"))) {
                        count++;
                        amount += money(ref, "commission_amount");
                    }
                }
                items.add(obj("type", card[0], "title", card[1], "description", card[2], "count", count,
                        "display_value", commission ? String.format(Locale.US, "₱%,.2f", amount) : null,
                        "sub_info", count + " referral(s)"));
            }
            mine.sort((a, b) -> text(b, "updated_at").compareTo(text(a, "updated_at")));
            JsonArray recent = new JsonArray();
            for (JsonObject ref : mine.subList(0, Math.min(10, mine.size()))) {
                recent.add(obj("full_name", ref.get("full_name"), "customer_no", ref.get("customer_no"),
                        "status", ref.get("status"), "updated_at", ref.get("updated_at")));
            }
            return ok("Agent monitoring loaded.", "dashboard_items", items, "recent_referrals", recent);
        });
    }

    // ---- money

    /** Moves payout earnings of the signed-in employee or customer into its wallet. */
    static StubServer.Reply payoutTransfer(StubServer s, StubServer.Request r) {
        double amount = parse(r.param("amount"));
        if (!(amount > 0)) return fail(422, "Amount must be greater than zero.");
        if (amount > money(r.account, "payout_balance")) return fail(422, "Amount exceeds available payout balance.");
        add(r.account, "payout_balance", -amount);
        add(r.account, "wallet_balance", amount);
        String reference = record(s, r.account, "PAYOUT_TRANSFER", amount, 0, "Payout earnings", "Payout to wallet", now());
        return ok("Payout transferred successfully.", "reference_no", reference,
                "wallet_balance", money(r.account, "wallet_balance"), "remaining_payout", money(r.account, "payout_balance"));
    }

    /** Moves the amount from the signed-in employee to the recipient (employee or customer) and records both sides. */
    static JsonObject transfer(StubServer s, StubServer.Request r, JsonObject recipient, String type, double amount) {
        LocalDateTime at = now();
        String remarks = r.param("remarks");
        add(r.account, "wallet_balance", -amount);
        add(recipient, "wallet_balance", amount);
        String reference = record(s, r.account, type, -amount, 0, recipient.get("full_name").getAsString(), remarks, at);
        s.list("wallet_transactions").add(obj("id", s.nextId("wallet_transactions"), "owner_type", ownerType(recipient),
                "owner_no", no(recipient), "type", "RECEIVED_PAYMENT", "amount", amount, "fee", 0.0, "status", "SUCCESS",
                "reference_no", reference, "counterparty_name", r.account.get("full_name"), "remarks", remarks,
                "created_at", at.format(STAMP)));
        return obj("success", true, "message", "Money sent successfully.", "remaining_balance", money(r.account, "wallet_balance"),
                "reference_no", reference,
                "transaction_date", at.format(DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.US)),
                "transaction_time", at.format(DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.US)));
    }

    /** Adds a wallet_transactions row for the owner and returns its reference number. */
    static String record(StubServer s, JsonObject owner, String type, double amount, double fee,
                                 String counterparty, String remarks, LocalDateTime at) {
        int id = s.nextId("wallet_transactions");
        String reference = String.format(Locale.US, "OP-%s-%04d", at.format(DateTimeFormatter.ofPattern("yyMMdd")), id);
        s.list("wallet_transactions").add(obj("id", id, "owner_type", ownerType(owner), "owner_no", no(owner),
                "type", type, "amount", amount, "fee", fee, "status", "SUCCESS", "reference_no", reference,
                "counterparty_name", counterparty, "remarks", remarks, "created_at", at.format(STAMP)));
        return reference;
    }

    /** The owner's rows, newest first, optionally of one type and status, at most limit. */
    private static List<JsonObject> movements(StubServer s, String ownerType, String ownerNo, String type, String status, int limit) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : s.list("wallet_transactions")) {
            JsonObject t = e.getAsJsonObject();
            if (ownerType.equals(text(t, "owner_type")) && ownerNo.equals(text(t, "owner_no"))
                    && (blank(type) || type.equalsIgnoreCase(text(t, "type")))
                    && (blank(status) || status.equalsIgnoreCase(text(t, "status")))) {
                rows.add(t);
            }
        }
        rows.sort((a, b) -> text(b, "created_at").equals(text(a, "created_at"))
                ? b.get("id").getAsInt() - a.get("id").getAsInt()
                : text(b, "created_at").compareTo(text(a, "created_at")));
        return rows.subList(0, Math.min(Math.max(limit, 0), rows.size()));
    }

    /** Null when the amount is within the app's limits, else the reason. */
    static String checkAmount(StubServer.Request r) {
        double amount = parse(r.param("amount"));
        if (Double.isNaN(amount)) return "Enter a valid amount.";
        if (amount < 1) return "Minimum amount is ₱1.00.";
        if (amount > 10000) return "Maximum amount is ₱10,000.";
        return null;
    }

    /** The reply already given for this idempotency key, so a repeated request moves no money twice. */
    static JsonObject processed(StubServer s, StubServer.Request r) {
        JsonObject earlier = blank(r.param("idempotency_key")) ? null : s.find("processed_payments", "idempotency_key", r.param("idempotency_key"));
        return earlier == null ? null : earlier.getAsJsonObject("reply");
    }

    static StubServer.Reply remember(StubServer s, StubServer.Request r, JsonObject reply) {
        if (!blank(r.param("idempotency_key"))) {
            s.list("processed_payments").add(obj("idempotency_key", r.param("idempotency_key"), "reply", reply));
        }
        return StubServer.raw(200, reply);
    }

    // ---- QR and payment tokens

    /** The record a payload names: prefix, then the employee_no / customer_no up to the next "|". */
    static JsonObject fromQr(StubServer s, String value, String prefix, String kind, String field) {
        if (value == null || !value.trim().startsWith(prefix)) return null;
        String rest = value.trim().substring(prefix.length());
        String number = rest.contains("|") ? rest.substring(0, rest.indexOf('|')) : rest;
        return number.isEmpty() ? null : s.find(kind, field, number);
    }

    /** A one-use token that lets the scanning wallet pay the owner of a QR ("payment_tokens" rows). */
    static String paymentToken(StubServer s, String ownerType, String ownerNo) {
        String token = UUID.randomUUID().toString();
        s.list("payment_tokens").add(obj("token", token, "owner_type", ownerType, "owner_no", ownerNo));
        return token;
    }

    static boolean tokenValid(StubServer s, String token, String ownerType, String ownerNo) {
        JsonObject record = blank(token) ? null : s.find("payment_tokens", "token", token);
        return record != null && ownerType.equals(text(record, "owner_type")) && ownerNo.equalsIgnoreCase(text(record, "owner_no"));
    }

    static void spendToken(StubServer s, String token) {
        s.list("payment_tokens").remove(s.find("payment_tokens", "token", token));
    }

    // ---- small helpers

    static String no(JsonObject account) {
        return account.get(account.has("employee_no") ? "employee_no" : "customer_no").getAsString();
    }

    private static String ownerType(JsonObject account) {
        return account.has("employee_no") ? "EMPLOYEE" : "CUSTOMER";
    }

    static double money(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    static void add(JsonObject record, String field, double amount) {
        record.addProperty(field, Math.round((money(record, field) + amount) * 100) / 100.0);
    }

    static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static LocalDateTime now() {
        return LocalDateTime.now();
    }
}
