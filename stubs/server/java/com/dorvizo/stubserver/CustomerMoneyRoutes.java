package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import static com.dorvizo.stubserver.StubServer.CUSTOMER;
import static com.dorvizo.stubserver.StubServer.EMPLOYEE;
import static com.dorvizo.stubserver.StubServer.bytes;
import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/** Customer money paths: my QR and its resolve, send money, payout, cash-out, top-up and scheduled payments. */
final class CustomerMoneyRoutes {

    static final String CUSTOMER_QR = "OCTAFIBER|CUSTOMER|V1|";
    private static final double MAX_SEND = 10000;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private CustomerMoneyRoutes() {
    }

    static double money(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    static void add(JsonObject record, String field, double amount) {
        record.addProperty(field, Math.round((money(record, field) + amount) * 100) / 100.0);
    }

    /** Records a wallet movement of one owner; returns its reference number. */
    static String record(StubServer s, String ownerType, String ownerNo, String type, double amount, double fee,
                         String status, String counterparty, String remarks) {
        String reference = type.replace("_", "").substring(0, 3) + "-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        s.list("wallet_transactions").add(obj("id", s.nextId("wallet_transactions"), "owner_type", ownerType,
                "owner_no", ownerNo, "type", type, "amount", amount, "fee", fee, "status", status,
                "reference_no", reference, "counterparty_name", counterparty, "remarks", remarks,
                "created_at", LocalDateTime.now().format(STAMP)));
        return reference;
    }

    private static Double amount(StubServer.Request r) {
        try {
            return Double.parseDouble(r.param("amount"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Issues a one-use token that lets the scanning wallet pay the owner of a QR. */
    static String paymentToken(StubServer s, String ownerType, String ownerNo) {
        String token = UUID.randomUUID().toString();
        s.list("payment_tokens").add(obj("token", token, "owner_type", ownerType, "owner_no", ownerNo));
        return token;
    }

    private static boolean spendToken(StubServer s, String token, String ownerType, String ownerNo) {
        JsonObject record = token == null ? null : s.find("payment_tokens", "token", token);
        if (record == null || !record.get("owner_type").getAsString().equals(ownerType)
                || !record.get("owner_no").getAsString().equalsIgnoreCase(ownerNo)) {
            return false;
        }
        s.list("payment_tokens").remove(record);
        return true;
    }

    static void register(StubServer s) {
        s.route("GET", "api/customer/mobile/my-payment-qr", CUSTOMER, r -> {
            String no = r.account.get("customer_no").getAsString();
            String name = r.account.get("full_name").getAsString();
            return ok("QR ready.", "data", obj("customer_name", name, "customer_no", no,
                    "qr_payload", CUSTOMER_QR + no,
                    "payment_url", s.baseUrl() + "pay/" + no,
                    "share_text", "Pay " + name + " (" + no + ") with OCTA: " + s.baseUrl() + "pay/" + no));
        });

        s.route("POST", "api/customer/mobile/resolve-payment-qr", CUSTOMER, r -> {
            String value = r.param("qr_value");
            JsonObject customer = value != null && value.startsWith(CUSTOMER_QR)
                    ? s.find(CUSTOMER, "customer_no", value.substring(CUSTOMER_QR.length())) : null;
            if (customer == null) return fail(404, "QR code is not a registered OCTA customer.");
            if (customer == r.account) return fail(422, "You cannot pay your own QR code.");
            String no = customer.get("customer_no").getAsString();
            return ok("Recipient verified.", "data", obj("recipient_customer_id", customer.get("id").getAsInt(),
                    "recipient_customer_no", no, "recipient_name", customer.get("full_name").getAsString(),
                    "recipient_status", customer.get("status").getAsString(),
                    "payment_token", paymentToken(s, CUSTOMER, no)));
        });

        s.route("POST", "api/customer/mobile/send-money/customer", CUSTOMER, r -> send(s, r, CUSTOMER, "recipient_customer_no"));
        s.route("POST", "api/customer/mobile/send-money-to-employee", CUSTOMER, r -> send(s, r, EMPLOYEE, "recipient_employee_no"));

        s.route("POST", "api/customer/mobile/payout/transfer", CUSTOMER, r -> {
            Double amount = amount(r);
            if (amount == null || amount <= 0) return fail(422, "Enter a valid amount.");
            if (amount > money(r.account, "payout_balance")) return fail(422, "Insufficient payout earnings.");
            add(r.account, "payout_balance", -amount);
            add(r.account, "wallet_balance", amount);
            String no = r.account.get("customer_no").getAsString();
            String reference = record(s, "CUSTOMER", no, "PAYOUT_TRANSFER", amount, 0, "COMPLETED", null, "Payout to wallet");
            return ok("Payout transferred to your wallet.", "reference_no", reference,
                    "wallet_balance", money(r.account, "wallet_balance"), "payout_earnings", money(r.account, "payout_balance"));
        });

        s.route("GET", "api/customer/mobile/cashout/channels", CUSTOMER, r -> {
            JsonArray channels = new JsonArray();
            for (JsonElement code : s.db.getAsJsonObject("cashout").getAsJsonArray("channels")) {
                channels.add(obj("channel_code", code.getAsString(), "logo_url", s.baseUrl() + "storage/cashout/" + code.getAsString() + ".png"));
            }
            return ok("Channels loaded.", "processing_fee", money(s.db.getAsJsonObject("cashout"), "processing_fee"), "channels", channels);
        });
        s.route("GET", "storage/cashout/{file}", null, r -> bytes(Png.solid(96, 48, 0x1565C0), "image/png"));

        s.route("POST", "api/customer/mobile/cashout", CUSTOMER, r -> {
            Double amount = amount(r);
            String channel = r.param("channel_code");
            if (amount == null || amount < 1 || amount > MAX_SEND) return fail(422, "Amount must be from 1 to 10,000.");
            boolean known = false;
            for (JsonElement code : s.db.getAsJsonObject("cashout").getAsJsonArray("channels")) {
                known |= code.getAsString().equals(channel);
            }
            if (!known) return fail(422, "Unknown cash-out channel.");
            if (r.param("account_name") == null || r.param("account_number") == null) return fail(422, "Account name and number are required.");
            double fee = money(s.db.getAsJsonObject("cashout"), "processing_fee");
            if (amount + fee > money(r.account, "wallet_balance")) return fail(422, "Insufficient wallet balance.");
            add(r.account, "wallet_balance", -(amount + fee));
            String reference = record(s, "CUSTOMER", r.account.get("customer_no").getAsString(), "CASHOUT", amount, fee,
                    "PENDING", channel + " " + r.param("account_number"), r.param("account_name"));
            return ok("Cash-out request submitted.", "processing_fee", fee, "reference_id", reference, "status", "PENDING");
        });

        s.route("POST", "api/customer/mobile/topup/redeem", CUSTOMER, r -> {
            JsonObject code = s.find("topup_codes", "code", r.param("code"));
            if (code == null) return fail(404, "Invalid top-up code.");
            if (code.has("redeemed_by")) return fail(422, "This code was already redeemed.");
            double value = money(code, "amount");
            code.addProperty("redeemed_by", r.account.get("customer_no").getAsString());
            add(r.account, "wallet_balance", value);
            record(s, "CUSTOMER", r.account.get("customer_no").getAsString(), "TOPUP_CODE", value, 0, "COMPLETED", null, code.get("code").getAsString());
            return ok("Top-up successful. ₱" + String.format("%.2f", value) + " was added to your wallet.");
        });

        s.route("GET", "api/customer/mobile/payment-options", CUSTOMER, r -> {
            JsonArray options = new JsonArray();
            for (JsonElement element : s.list("payment_options")) {
                JsonObject option = element.getAsJsonObject();
                String source = option.get("payment_source").getAsString();
                options.add(obj("payment_name", option.get("payment_name").getAsString(), "payment_source", source,
                        "company_logo_path", "storage/topup/" + source + "-logo.png", "image_path", "/storage/topup/" + source + "-qr.png"));
            }
            return ok("Payment options loaded.", "options", options);
        });
        s.route("GET", "storage/topup/{file}", null, r -> bytes(Png.solid(120, 120, r.param("file").contains("qr") ? 0x212121 : 0x00897B), "image/png"));

        s.route("POST", "api/customer/mobile/direct-topup/create", CUSTOMER, r -> {
            Double amount = amount(r);
            if (amount == null || amount < 1) return fail(422, "Enter a valid amount.");
            if (s.find("payment_options", "payment_source", r.param("payment_source")) == null) return fail(422, "Unknown payment source.");
            int id = s.nextId("direct_topups");
            s.list("direct_topups").add(obj("id", id, "customer_no", r.account.get("customer_no").getAsString(),
                    "payment_source", r.param("payment_source"), "expected_amount", amount, "status", "PENDING"));
            return ok("Scan the QR and pay the exact amount.", "topup_id", id, "expected_amount", amount);
        });

        s.route("GET", "gcash/topup/status/{id}", null, r -> {
            JsonObject topup = s.find("direct_topups", "id", r.param("id"));
            return topup == null ? fail(404, "Top-up not found.") : ok("Top-up status.", "status", topup.get("status").getAsString());
        });
        s.route("POST", "gcash/topup/cancel", "any", r -> {
            JsonObject topup = s.find("direct_topups", "id", r.param("topup_id"));
            if (topup == null) return fail(404, "Top-up not found.");
            if (topup.get("status").getAsString().equals("PENDING")) topup.addProperty("status", "CANCELLED");
            return ok("Top-up " + topup.get("status").getAsString().toLowerCase() + ".");
        });
        // The payment network's part, for a run or a test: marks a pending top-up paid and credits the wallet.
        s.route("POST", "api/stub/topup/{id}/paid", null, r -> {
            JsonObject topup = s.find("direct_topups", "id", r.param("id"));
            if (topup == null || !topup.get("status").getAsString().equals("PENDING")) return fail(422, "No pending top-up with that id.");
            topup.addProperty("status", "MATCHED");
            JsonObject customer = s.find(CUSTOMER, "customer_no", topup.get("customer_no").getAsString());
            double amount = money(topup, "expected_amount");
            add(customer, "wallet_balance", amount);
            record(s, "CUSTOMER", customer.get("customer_no").getAsString(), "GCASH_TOPUP", amount, 0, "COMPLETED", null, topup.get("payment_source").getAsString());
            return ok("Top-up matched.");
        });

        s.route("GET", "api/customer/mobile/scheduled-payments", CUSTOMER, r -> {
            String no = r.account.get("customer_no").getAsString();
            JsonArray schedules = new JsonArray();
            for (JsonElement element : s.list("scheduled_payments")) {
                if (element.getAsJsonObject().get("customer_no").getAsString().equals(no)) schedules.add(element);
            }
            JsonObject invoice = currentInvoice(s, no);
            return ok("Scheduled payments loaded.",
                    "wallet", obj("balance", money(r.account, "wallet_balance"), "auto_deduct", autoDeduct(r.account)),
                    "data", schedules, "current_invoice", invoice == null ? null : invoiceView(invoice));
        });
        s.route("POST", "api/customer/mobile/scheduled-payments", CUSTOMER, r -> {
            String no = r.account.get("customer_no").getAsString();
            if (autoDeduct(r.account) == 1) {
                return fail(422, "Auto-deduct is on: your bill is paid automatically.", "code", "AUTO_DEDUCT_ENABLED");
            }
            JsonObject invoice = currentInvoice(s, no);
            if (invoice == null) return fail(422, "You have no unpaid invoice.");
            LocalDateTime at;
            try {
                at = LocalDateTime.parse(r.param("scheduled_at"), STAMP);
            } catch (RuntimeException e) {
                return fail(422, "Invalid schedule date.");
            }
            if (at.isBefore(LocalDateTime.now())) return fail(422, "Choose a date and time in the future.");
            for (JsonElement element : s.list("scheduled_payments")) {
                JsonObject schedule = element.getAsJsonObject();
                if (schedule.get("customer_no").getAsString().equals(no) && schedule.get("status").getAsString().equals("PENDING")) {
                    return fail(422, "A payment is already scheduled.");
                }
            }
            JsonObject schedule = invoiceView(invoice);
            schedule.addProperty("id", s.nextId("scheduled_payments"));
            schedule.addProperty("customer_no", no);
            schedule.addProperty("status", "PENDING");
            schedule.addProperty("scheduled_date", at.toLocalDate().toString());
            schedule.addProperty("scheduled_time", at.toLocalTime().toString());
            s.list("scheduled_payments").add(schedule);
            return ok("Payment scheduled on " + at.format(STAMP) + ".");
        });
    }

    private static int autoDeduct(JsonObject customer) {
        JsonElement flag = customer.get("auto_deduct");
        return flag == null ? 0 : flag.getAsInt();
    }

    /** The customer's oldest unpaid invoice, or null. */
    private static JsonObject currentInvoice(StubServer s, String customerNo) {
        JsonObject oldest = null;
        for (JsonElement element : s.list("invoices")) {
            JsonObject invoice = element.getAsJsonObject();
            if (invoice.get("customer_no").getAsString().equals(customerNo)
                    && !invoice.get("status").getAsString().equalsIgnoreCase("PAID")
                    && (oldest == null || invoice.get("due_date").getAsString().compareTo(oldest.get("due_date").getAsString()) < 0)) {
                oldest = invoice;
            }
        }
        return oldest;
    }

    private static JsonObject invoiceView(JsonObject invoice) {
        return obj("invoice_id", invoice.get("invoice_id").getAsInt(), "invoice_no", invoice.get("invoice_no").getAsString(),
                "invoice_title", "Internet Bill", "amount", money(invoice, "amount_total"),
                "due_date", invoice.get("due_date").getAsString());
    }

    private static StubServer.Reply send(StubServer s, StubServer.Request r, String recipientKind, String recipientField) {
        String key = r.param("idempotency_key");
        JsonObject earlier = key == null ? null : s.find("processed_payments", "idempotency_key", key);
        if (earlier != null) return StubServer.raw(200, earlier.getAsJsonObject("reply"));
        Double amount = amount(r);
        if (amount == null || amount < 1 || amount > MAX_SEND) return fail(422, "Amount must be from 1 to 10,000.");
        String recipientNo = r.param(recipientField);
        JsonObject recipient = recipientNo == null ? null : s.find(recipientKind, recipientKind.equals(CUSTOMER) ? "customer_no" : "employee_no", recipientNo);
        if (recipient == null) return fail(404, "Recipient not found.");
        if (recipient == r.account) return fail(422, "You cannot send money to yourself.");
        if (!spendToken(s, r.param("payment_token"), recipientKind, recipientNo)) return fail(422, "The payment QR has expired. Scan it again.");
        if (amount > money(r.account, "wallet_balance")) return fail(422, "Insufficient wallet balance.");
        add(r.account, "wallet_balance", -amount);
        add(recipient, "wallet_balance", amount);
        String senderNo = r.account.get("customer_no").getAsString();
        String reference = record(s, "CUSTOMER", senderNo, "SEND_MONEY", -amount, 0, "COMPLETED", recipient.get("full_name").getAsString(), r.param("remarks"));
        record(s, recipientKind.equals(CUSTOMER) ? "CUSTOMER" : "EMPLOYEE", recipientNo, "RECEIVED_MONEY", amount, 0, "COMPLETED",
                r.account.get("full_name").getAsString(), r.param("remarks"));
        LocalDateTime now = LocalDateTime.now();
        JsonObject reply = obj("success", true, "message", "Payment sent.", "remaining_balance", money(r.account, "wallet_balance"),
                "reference_no", reference, "transaction_date", now.format(DateTimeFormatter.ofPattern("MMMM dd, yyyy")),
                "transaction_time", now.format(DateTimeFormatter.ofPattern("hh:mm:ss a")));
        if (key != null) s.list("processed_payments").add(obj("idempotency_key", key, "reply", reply));
        return StubServer.raw(200, reply);
    }
}
