package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import static com.dorvizo.stubserver.StubServer.CUSTOMER;
import static com.dorvizo.stubserver.StubServer.EMPLOYEE;
import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;
import static com.dorvizo.stubserver.WalletRoutes.CUSTOMER_QR;
import static com.dorvizo.stubserver.WalletRoutes.add;
import static com.dorvizo.stubserver.WalletRoutes.money;
import static com.dorvizo.stubserver.WalletRoutes.no;
import static com.dorvizo.stubserver.WalletRoutes.now;
import static com.dorvizo.stubserver.WalletRoutes.parse;
import static com.dorvizo.stubserver.WalletRoutes.record;

/**
 * Customer money paths: my QR and its resolve, send money, payout, cash-out, top-up and scheduled
 * payments. Balances and wallet_transactions rows are the ones the employee wallet (WalletRoutes) moves.
 */
final class CustomerMoneyRoutes {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private CustomerMoneyRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/customer/mobile/my-payment-qr", CUSTOMER, r -> {
            String name = r.account.get("full_name").getAsString();
            String url = s.baseUrl() + "pay/" + no(r.account);
            return ok("QR ready.", "data", obj("customer_name", name, "customer_no", no(r.account),
                    "qr_payload", CUSTOMER_QR + no(r.account), "payment_url", url,
                    "share_text", "Pay " + name + " (" + no(r.account) + ") with OCTA: " + url));
        });

        s.route("POST", "api/customer/mobile/resolve-payment-qr", CUSTOMER, r -> {
            JsonObject customer = WalletRoutes.fromQr(s, r.param("qr_value"), CUSTOMER_QR, CUSTOMER, "customer_no");
            if (customer == null) return fail(404, "QR code is not a registered OCTA customer.");
            if (customer == r.account) return fail(422, "You cannot pay your own QR code.");
            return ok("Recipient verified.", "data", obj("recipient_customer_id", customer.get("id").getAsInt(),
                    "recipient_customer_no", no(customer), "recipient_name", customer.get("full_name").getAsString(),
                    "recipient_status", customer.get("status").getAsString(),
                    "payment_token", WalletRoutes.paymentToken(s, CUSTOMER, no(customer))));
        });

        s.route("POST", "api/customer/mobile/send-money/customer", CUSTOMER, r -> send(s, r, CUSTOMER, "customer_no"));
        s.route("POST", "api/customer/mobile/send-money-to-employee", CUSTOMER, r -> send(s, r, EMPLOYEE, "employee_no"));

        s.route("POST", "api/customer/mobile/payout/transfer", CUSTOMER, r -> WalletRoutes.payoutTransfer(s, r));

        s.route("GET", "api/customer/mobile/cashout/channels", CUSTOMER, r -> {
            JsonObject cashout = s.db.getAsJsonObject("cashout");
            JsonArray channels = new JsonArray();
            for (JsonElement code : cashout.getAsJsonArray("channels")) {
                channels.add(obj("channel_code", code.getAsString(), "logo_url", s.baseUrl() + "storage/cashout/" + code.getAsString() + ".png"));
            }
            return ok("Channels loaded.", "processing_fee", money(cashout, "processing_fee"), "channels", channels);
        });
        s.route("GET", "storage/cashout/{file}", null, r -> StubServer.logo(96, 48, r.param("file").replace(".png", "")));

        s.route("POST", "api/customer/mobile/cashout", CUSTOMER, r -> {
            String amountError = WalletRoutes.checkAmount(r);
            if (amountError != null) return fail(422, amountError);
            JsonObject cashout = s.db.getAsJsonObject("cashout");
            String channel = r.param("channel_code");
            if (channel == null || !cashout.getAsJsonArray("channels").contains(new com.google.gson.JsonPrimitive(channel))) {
                return fail(422, "Unknown cash-out channel.");
            }
            if (r.param("account_name") == null || r.param("account_number") == null) return fail(422, "Account name and number are required.");
            double amount = parse(r.param("amount"));
            double fee = money(cashout, "processing_fee");
            if (amount + fee > money(r.account, "wallet_balance")) return fail(422, "Insufficient wallet balance.");
            add(r.account, "wallet_balance", -(amount + fee));
            String reference = record(s, r.account, "CASHOUT", -amount, fee,
                    channel + " " + r.param("account_number") + " (" + r.param("account_name") + ")", "Cash out", now());
            return ok("Cash-out request submitted.", "processing_fee", fee, "reference_id", reference, "status", "SUCCESS");
        });

        s.route("POST", "api/customer/mobile/topup/redeem", CUSTOMER, r -> {
            JsonObject code = s.find("topup_codes", "code", r.param("code"));
            if (code == null) return fail(404, "Invalid top-up code.");
            if (code.has("redeemed_by")) return fail(422, "This code was already redeemed.");
            double value = money(code, "amount");
            code.addProperty("redeemed_by", no(r.account));
            add(r.account, "wallet_balance", value);
            record(s, r.account, "TOPUP_CODE", value, 0, null, code.get("code").getAsString(), now());
            return ok(String.format("Top-up successful. ₱%.2f was added to your wallet.", value));
        });

        s.route("GET", "api/customer/mobile/payment-options", CUSTOMER, r -> {
            JsonArray options = new JsonArray();
            for (JsonElement element : s.list("payment_options")) {
                String source = element.getAsJsonObject().get("payment_source").getAsString();
                options.add(obj("payment_name", element.getAsJsonObject().get("payment_name").getAsString(), "payment_source", source,
                        "company_logo_path", "storage/topup/" + source + "-logo.png", "image_path", "/storage/topup/" + source + "-qr.png"));
            }
            return ok("Payment options loaded.", "options", options);
        });
        // A source's QR carries its payment reference, shared by its top-ups: the app loads it before the top-up exists.
        s.route("GET", "storage/topup/{file}", null, r -> {
            String source = r.param("file").replaceFirst("-(logo|qr)\\.png$", "");
            return r.param("file").endsWith("-qr.png") ? StubServer.qr("DORVIZO-TOPUP-" + source, 240) : StubServer.logo(120, 120, source);
        });

        s.route("POST", "api/customer/mobile/direct-topup/create", CUSTOMER, r -> {
            double amount = parse(r.param("amount"));
            if (!(amount >= 1)) return fail(422, "Enter a valid amount.");
            if (s.find("payment_options", "payment_source", r.param("payment_source")) == null) return fail(422, "Unknown payment source.");
            int id = s.nextId("direct_topups");
            s.list("direct_topups").add(obj("id", id, "customer_no", no(r.account),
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
            add(customer, "wallet_balance", money(topup, "expected_amount"));
            record(s, customer, "GCASH_TOPUP", money(topup, "expected_amount"), 0, null, topup.get("payment_source").getAsString(), now());
            return ok("Top-up matched.");
        });

        s.route("GET", "api/customer/mobile/scheduled-payments", CUSTOMER, r -> {
            JsonArray schedules = new JsonArray();
            for (JsonElement element : s.list("scheduled_payments")) {
                if (element.getAsJsonObject().get("customer_no").getAsString().equals(no(r.account))) schedules.add(element);
            }
            JsonObject invoice = currentInvoice(s, no(r.account));
            return ok("Scheduled payments loaded.",
                    "wallet", obj("balance", money(r.account, "wallet_balance"), "auto_deduct", (int) money(r.account, "auto_deduct")),
                    "data", schedules, "current_invoice", invoice == null ? null : invoiceView(invoice));
        });
        s.route("POST", "api/customer/mobile/scheduled-payments", CUSTOMER, r -> {
            if (money(r.account, "auto_deduct") == 1) {
                return fail(422, "Auto-deduct is on: your bill is paid automatically.", "code", "AUTO_DEDUCT_ENABLED");
            }
            JsonObject invoice = currentInvoice(s, no(r.account));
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
                if (schedule.get("customer_no").getAsString().equals(no(r.account)) && schedule.get("status").getAsString().equals("PENDING")) {
                    return fail(422, "A payment is already scheduled.");
                }
            }
            JsonObject schedule = invoiceView(invoice);
            schedule.addProperty("id", s.nextId("scheduled_payments"));
            schedule.addProperty("customer_no", no(r.account));
            schedule.addProperty("status", "PENDING");
            schedule.addProperty("scheduled_date", at.toLocalDate().toString());
            schedule.addProperty("scheduled_time", at.toLocalTime().toString());
            s.list("scheduled_payments").add(schedule);
            return ok("Payment scheduled on " + at.format(STAMP) + ".");
        });
    }

    /** Pays each pending scheduled payment whose time has passed: wallet debited, invoice paid, a history row. */
    static void payDueSchedules(StubServer s) {
        for (JsonElement element : s.list("scheduled_payments")) {
            JsonObject schedule = element.getAsJsonObject();
            LocalDateTime at = LocalDateTime.parse(schedule.get("scheduled_date").getAsString() + "T" + schedule.get("scheduled_time").getAsString());
            if (!schedule.get("status").getAsString().equals("PENDING") || at.isAfter(now())) continue;
            JsonObject customer = s.find(CUSTOMER, "customer_no", schedule.get("customer_no").getAsString());
            double amount = money(schedule, "amount");
            schedule.addProperty("status", amount > money(customer, "wallet_balance") ? "FAILED" : "PAID");
            if (amount > money(customer, "wallet_balance")) continue;
            add(customer, "wallet_balance", -amount);
            s.find("invoices", "invoice_id", schedule.get("invoice_id").getAsInt()).addProperty("status", "paid");
            record(s, customer, "SCHEDULED_PAYMENT", -amount, 0, schedule.get("invoice_no").getAsString(), "Scheduled payment", now());
        }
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

    /** Pays a customer or merchant (kind CUSTOMER) or an employee from the customer's wallet, as the QR's token allows. */
    private static StubServer.Reply send(StubServer s, StubServer.Request r, String kind, String numberField) {
        JsonObject earlier = WalletRoutes.processed(s, r);
        if (earlier != null) return StubServer.raw(200, earlier);
        String amountError = WalletRoutes.checkAmount(r);
        if (amountError != null) return fail(422, amountError);
        String number = r.param("recipient_" + numberField);
        JsonObject recipient = number == null ? null : s.find(kind, numberField, number);
        if (recipient == null) return fail(404, "Recipient not found.");
        if (recipient == r.account) return fail(422, "You cannot send money to yourself.");
        if (!WalletRoutes.tokenValid(s, r.param("payment_token"), kind, number)) return fail(422, "The payment QR has expired. Scan it again.");
        double amount = parse(r.param("amount"));
        if (amount > money(r.account, "wallet_balance")) return fail(422, "Insufficient wallet balance.");
        WalletRoutes.spendToken(s, r.param("payment_token"));
        return WalletRoutes.remember(s, r, WalletRoutes.transfer(s, r, recipient, "SENT_PAYMENT", amount));
    }
}
