package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;


import static com.dorvizo.stubserver.StubServer.CUSTOMER;
import static com.dorvizo.stubserver.StubServer.bytes;
import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * Customer home and account paths: dashboard, contract, bills, history, notifications, profile and
 * account switch, loyalty membership and agent monitoring, plus the pages a browser opens (payment
 * page, statements, contract PDF) and the profile photos. Per-customer data is keyed by customer_no.
 */
final class CustomerRoutes {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Dashboard cards: type, group (none for the view-only cards), title, description, and the referral status (or commission status) counted. */
    private static final String[][] AGENT_CARDS = {
            {"PENDING_REVIEW", null, "Pending Review", "Referrals waiting for review.", "PENDING_REVIEW", "#64748B", "ic_agent_pending"},
            {"WAITING_PAYMENT", null, "Waiting Payment", "Waiting for installation payment.", "FOR_PAYMENT", "#EF4444", "ic_agent_payment"},
            {"FIRST_MONTH_BILLING", null, "First Month Billing", "Billed for the first month.", "FIRST_MONTH_BILLING", "#8B5CF6", "ic_agent_payment"},
            {"FOR_INSTALLATION", null, "For Installation", "Paid, waiting for installation.", "FOR_INSTALLATION", "#F97316", "ic_agent_build"},
            {"FOR_ACTIVATION", null, "For Activation", "Installed, waiting for activation.", "FOR_ACTIVATION", "#2563EB", "ic_agent_flash"},
            {"ACTIVE", null, "Active", "Activated referrals.", "ACTIVE", "#22C55E", "ic_agent_verified"},
            {"QUALIFIED_COMMISSION", "COMMISSION", "Qualified Commission", "Commission earned, not yet processed.", "QUALIFIED", "#0EA5E9", "ic_agent_verified"},
            {"PENDING_RELEASE", "COMMISSION", "Pending Release", "Commission being released.", "PENDING_RELEASE", "#F59E0B", "ic_agent_pending"},
            {"RELEASED_COMMISSION", "COMMISSION", "Released Commission", "Commission paid out.", "RELEASED", "#16A34A", "ic_agent_verified"}
    };

    private CustomerRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/customer/mobile/dashboard", CUSTOMER, r -> {
            JsonObject c = r.account;
            JsonArray topups = new JsonArray();
            for (JsonObject t : transactions(s, no(c))) {
                String type = t.get("type").getAsString().toLowerCase(Locale.US);
                if (type.equals("payout_transfer") || type.equals("payroll") || type.equals("commission")) {
                    topups.add(obj("source_type", type, "amount", t.get("amount"), "total_amount", t.get("amount"),
                            "transaction_date", t.get("created_at"), "status", t.get("status")));
                }
            }
            return ok("Dashboard loaded.",
                    "customer", obj("customer_no", no(c), "full_name", text(c, "full_name"), "face_status", text(c, "face_status")),
                    "wallet", obj("balance", c.get("wallet_balance"), "payout_earnings", c.get("payout_balance"), "auto_deduct", autoDeduct(c)),
                    "topups", topups);
        });

        s.route("POST", "api/customer/mobile/auto-deduct", CUSTOMER, r -> {
            int toggled = 1 - autoDeduct(r.account);
            r.account.addProperty("auto_deduct", toggled);
            return ok(toggled == 1 ? "Auto deduction enabled." : "Auto deduction disabled.", "auto_deduct", toggled);
        });

        // ---- contract

        s.route("GET", "api/customer/mobile/service-contract", CUSTOMER, r -> {
            JsonObject contract = s.find("contracts", "customer_no", no(r.account));
            if (contract == null) return ok("No contract required.", "contract_required", 0, "agreement_accepted", 0);
            return ok("Contract loaded.", "contract_required", 1, "agreement_accepted", contract.has("signed_at") ? 1 : 0,
                    "title", text(contract, "title"), "content", text(contract, "content"));
        });

        s.route("GET", "api/customer/mobile/contract", CUSTOMER, r -> {
            JsonObject contract = s.find("contracts", "customer_no", no(r.account));
            if (contract == null) return fail(404, "No contract found for this account.");
            return ok("Contract loaded.", "customer", obj("full_name", text(r.account, "full_name")),
                    "title", text(contract, "title"), "content", text(contract, "content"),
                    "contract", obj("contract_pdf_path", contract.get("contract_pdf_path"), "signed_at", contract.get("signed_at")));
        });

        s.route("POST", "api/customer/mobile/agree-contract", CUSTOMER, r -> {
            JsonObject contract = s.find("contracts", "customer_no", no(r.account));
            if (contract == null) return fail(404, "No contract found for this account.");
            if (contract.has("signed_at")) return fail(409, "The contract is already signed.");
            String signature = r.param("signature") == null ? "" : r.param("signature").replaceFirst("^data:image/png;base64,", "");
            byte[] png;
            try {
                png = Base64.getDecoder().decode(signature);
            } catch (IllegalArgumentException e) {
                png = new byte[0];
            }
            if (png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                return fail(422, "A signature image is required.");
            }
            String name = r.param("signed_by_name");
            contract.addProperty("signed_by_name", name == null || name.isBlank() ? text(r.account, "full_name") : name);
            contract.addProperty("signed_at", LocalDateTime.now().format(STAMP));
            contract.addProperty("signature_bytes", png.length);
            contract.addProperty("contract_pdf_path", "storage/contracts/CONTRACT-" + no(r.account) + ".pdf");
            return ok("Contract signed.");
        });

        s.route("GET", "storage/contracts/{file}", null, r -> {
            JsonObject contract = s.find("contracts", "contract_pdf_path", "storage/contracts/" + r.param("file"));
            if (contract == null) return fail(404, "Contract not found.");
            return bytes(pdf(text(contract, "title"), "Account " + text(contract, "customer_no"),
                    "Signed by " + text(contract, "signed_by_name") + " on " + text(contract, "signed_at")), "application/pdf");
        });

        // ---- bills

        s.route("GET", "api/customer/mobile/bills", CUSTOMER, r -> {
            String month = r.param("month");
            String year = r.param("year");
            String status = r.param("status");
            JsonArray bills = new JsonArray();
            for (JsonElement e : s.list("invoices")) {
                JsonObject invoice = e.getAsJsonObject();
                if (!no(r.account).equals(text(invoice, "customer_no"))) continue;
                LocalDate start = LocalDate.parse(text(invoice, "billing_period_start"));
                if (month != null && !month.isEmpty() && start.getMonthValue() != Integer.parseInt(month)) continue;
                if (year != null && !year.isEmpty() && start.getYear() != Integer.parseInt(year)) continue;
                String state = billStatus(invoice);
                if (status != null && !status.isEmpty() && !status.equalsIgnoreCase("ALL") && !status.equalsIgnoreCase(state)) continue;
                JsonObject bill = invoice.deepCopy();
                bill.remove("customer_no");
                bill.addProperty("status", state);
                bills.add(bill);
            }
            return ok(bills.isEmpty() ? "No bills found." : "Bills loaded.", "bills", bills);
        });

        s.route("GET", "customer/payment-methods/{id}", null, r -> {
            JsonObject invoice = s.find("invoices", "invoice_id", r.param("id"));
            if (invoice == null) return fail(404, "Invoice not found.");
            String html = "<html><body><h2>Pay " + text(invoice, "invoice_no") + "</h2><p>Amount due: PHP "
                    + String.format(Locale.US, "%,.2f", invoice.get("amount_total").getAsDouble()) + " (" + billStatus(invoice) + ")</p>"
                    + "<ul><li>Xendit</li><li>Maya</li><li>HitPay</li></ul></body></html>";
            return bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });

        StubServer.Handler soa = r -> {
            JsonObject invoice = null;
            for (JsonElement e : s.list("invoices")) {
                String path = text(e.getAsJsonObject(), "invoice_pdf_path");
                if (path.substring(path.lastIndexOf('/') + 1).equals(r.param("file"))) invoice = e.getAsJsonObject();
            }
            if (invoice == null) return fail(404, "Statement not found.");
            return bytes(pdf("Statement of Account " + text(invoice, "invoice_no"),
                    "Period " + text(invoice, "billing_period_start") + " to " + text(invoice, "billing_period_end"),
                    "Amount PHP " + String.format(Locale.US, "%,.2f", invoice.get("amount_total").getAsDouble())
                            + ", due " + text(invoice, "due_date") + ", " + billStatus(invoice)), "application/pdf");
        };
        s.route("GET", "soa/view/{file}", null, soa);
        s.route("GET", "soa/download/{file}", null, soa);

        // ---- history and notifications

        s.route("GET", "api/customer/mobile/history", CUSTOMER, r -> {
            JsonArray history = new JsonArray();
            for (JsonObject t : transactions(s, no(r.account))) {
                double fee = t.has("fee") ? t.get("fee").getAsDouble() : 0;
                history.add(obj("source_type", t.get("type"), "code", t.get("reference_no"), "transaction_date", t.get("created_at"),
                        "status", t.get("status"), "amount", t.get("amount"), "total_amount", Math.abs(t.get("amount").getAsDouble()) + fee));
            }
            return ok("History loaded.", "history", history);
        });

        s.route("GET", "api/customer/mobile/notifications", CUSTOMER, r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.list("customer_notifications")) {
                if (no(r.account).equals(text(e.getAsJsonObject(), "customer_no"))) rows.add(e.getAsJsonObject());
            }
            rows.sort((a, b) -> text(b, "created_at").compareTo(text(a, "created_at")));
            JsonArray notifications = new JsonArray();
            for (JsonObject n : rows) {
                notifications.add(obj("type", n.get("type"), "status", n.get("status"), "title", n.get("title"),
                        "message", n.get("message"), "created_at", n.get("created_at")));
            }
            return ok("Notifications loaded.", "notifications", notifications);
        });

        // ---- profile and account switch

        s.route("GET", "api/customer/mobile/profile", CUSTOMER, r -> {
            JsonObject c = r.account;
            JsonObject profile = profile(s, c);
            JsonArray linked = new JsonArray();
            for (JsonObject other : linked(s, c)) {
                JsonObject p = profile(s, other);
                linked.add(obj("customer_id", other.get("id"), "status", other.get("status"), "account_label", p.get("account_label"),
                        "customer_no", other.get("customer_no"), "plan_name", p.get("plan_name")));
            }
            return ok("Profile loaded.",
                    "customer", obj("full_name", c.get("full_name"), "customer_no", c.get("customer_no"), "contact_no", profile.get("contact_no"),
                            "email", c.get("email"), "address_line", profile.get("address_line"), "status", c.get("status"),
                            "valid_id_photo_url", photoUrl(profile, "valid_id_photo"), "selfie_photo_url", photoUrl(profile, "selfie_photo")),
                    "plan", obj("plan_name", profile.get("plan_name")),
                    "linked_accounts", linked);
        });

        s.route("GET", "storage/customers/{file}", null, r -> {
            for (JsonElement e : s.list("customer_profiles")) {
                JsonObject p = e.getAsJsonObject();
                if (r.param("file").equals(text(p, "valid_id_photo")) || r.param("file").equals(text(p, "selfie_photo"))) {
                    return StubServer.png(64, 64, r.param("file").contains("selfie") ? 0x90A4AE : 0x4DB6AC);
                }
            }
            return fail(404, "Photo not found.");
        });

        s.route("POST", "api/customer/mobile/switch-account", CUSTOMER, r -> {
            String id = r.param("customer_id");
            JsonObject target = null;
            for (JsonObject other : linked(s, r.account)) {
                if (other.get("id").getAsString().equals(id)) target = other;
            }
            if (target == null) return fail(403, "That account is not linked to you.");
            if (target == r.account) return fail(422, "You are already using this account.");
            s.endSession(r.token);
            String token = s.issueToken(CUSTOMER, target);
            return ok("Switched to " + no(target) + ".", "token", token,
                    "customer", obj("customer_id", target.get("id"), "customer_no", target.get("customer_no"),
                            "full_name", target.get("full_name"), "email", target.get("email"), "status", target.get("status")));
        });

        // ---- loyalty membership

        s.route("GET", "api/customer/mobile/loyalty/popup-status", CUSTOMER, r -> {
            boolean member = s.find("loyalty_members", "customer_no", no(r.account)) != null;
            boolean eligible = "ACTIVE".equalsIgnoreCase(text(r.account, "status"));
            return ok("Popup status loaded.", "is_member", member, "eligible", eligible, "show_popup", !member && eligible,
                    "popup_title", "Join OCTAFIBER Membership",
                    "popup_message", "Complete quests, earn XP, unlock badges, and receive exclusive rewards.");
        });

        s.route("POST", "api/customer/mobile/loyalty/apply", CUSTOMER, r -> {
            if (!"true".equals(r.param("accepted_terms"))) return fail(422, "Please accept the membership terms.");
            if (s.find("loyalty_members", "customer_no", no(r.account)) != null) return fail(409, "You are already a member.");
            LocalDate today = LocalDate.now();
            s.list("loyalty_members").add(obj("customer_no", no(r.account), "source", r.param("source"),
                    "membership_start_date", today.toString(), "membership_end_date", today.plusYears(1).toString()));
            return ok("Welcome to the membership!", "membership", obj("membership_name", level(s, 0, 0).get("membership_name")),
                    "assigned_quests", s.list("loyalty_quests").size());
        });

        s.route("GET", "api/customer/mobile/loyalty/dashboard", CUSTOMER, r -> {
            JsonObject member = s.find("loyalty_members", "customer_no", no(r.account));
            if (member == null) return ok("You are not a member yet.", "is_member", false);
            int paidBills = 0;
            for (JsonElement e : s.list("invoices")) {
                JsonObject invoice = e.getAsJsonObject();
                if (no(r.account).equals(text(invoice, "customer_no")) && "paid".equals(billStatus(invoice))) paidBills++;
            }
            int walletCount = transactions(s, no(r.account)).size();
            int referralCount = referrals(s, no(r.account)).size();
            JsonArray quests = new JsonArray();
            int xp = 0;
            int completedCount = 0;
            double rewards = 0;
            for (JsonElement e : s.list("loyalty_quests")) {
                JsonObject q = e.getAsJsonObject();
                String metric = text(q, "metric");
                int current = metric.equals("paid_bills") ? paidBills : metric.equals("referrals") ? referralCount : walletCount;
                int required = q.get("required_value").getAsInt();
                boolean done = current >= required;
                String rewardType = text(q, "reward_type");
                if (done) {
                    completedCount++;
                    if (rewardType.equals("xp")) xp += q.get("reward_value").getAsInt();
                    if (rewardType.equals("wallet")) rewards += q.get("reward_value").getAsDouble();
                }
                quests.add(obj("customer_quest_id", q.get("quest_id"), "quest_id", q.get("quest_id"), "quest_name", q.get("quest_name"),
                        "quest_description", q.get("quest_description"), "current_value", Math.min(current, required),
                        "required_value", required, "progress", Math.min(100, current * 100 / required), "completed", done,
                        "claimable", done && !rewardType.equals("xp"), "reward_type", rewardType, "reward_value", q.get("reward_value")));
            }
            JsonObject current = level(s, xp, 0);
            JsonObject next = level(s, xp, 1);
            int from = current.get("level_from").getAsInt();
            int to = next == null ? from : next.get("level_from").getAsInt();
            JsonObject membership = obj("membership_name", current.get("membership_name"),
                    "membership_description", current.get("membership_description"),
                    "current_level", levelNumber(s, current), "current_xp", xp, "level_to", to,
                    "xp_remaining", Math.max(0, to - xp), "progress_percent", to == from ? 100 : (xp - from) * 100 / (to - from),
                    "membership_start_date", member.get("membership_start_date"), "membership_end_date", member.get("membership_end_date"),
                    "monthly_discount_percent", current.get("monthly_discount_percent"), "annual_reward_amount", current.get("annual_reward_amount"));
            return ok("Membership loaded.", "is_member", true, "membership", membership,
                    "stats", obj("payment_streak", paidBills, "wallet_streak", walletCount, "referral_count", referralCount, "total_rewards", rewards),
                    "next_level", next == null ? null : obj("membership_name", next.get("membership_name"), "level_from", next.get("level_from"),
                            "monthly_discount_percent", next.get("monthly_discount_percent"), "annual_reward_amount", next.get("annual_reward_amount")),
                    "quest_summary", obj("completed", completedCount, "total", quests.size()),
                    "quests", quests);
        });

        // ---- agent monitoring

        s.route("GET", "api/customer/mobile/agent-monitoring", CUSTOMER, r -> {
            List<JsonObject> mine = referrals(s, no(r.account));
            JsonArray items = new JsonArray();
            for (String[] card : AGENT_CARDS) {
                int count = 0;
                double amount = 0;
                for (JsonObject ref : mine) {
                    String key = "COMMISSION".equals(card[1]) ? text(ref, "commission_status") : text(ref, "status");
                    if (key.equalsIgnoreCase(card[4])) {
                        count++;
                        amount += ref.has("commission_amount") ? ref.get("commission_amount").getAsDouble() : 0;
                    }
                }
                items.add(obj("type", card[0], "group", card[1], "title", card[2], "description", card[3],
                        "sub_info", "COMMISSION".equals(card[1]) ? count + " referral(s)" : "VIEWING ONLY", "count", count,
                        "display_value", "COMMISSION".equals(card[1]) ? String.format(Locale.US, "PHP %,.2f", amount) : null,
                        "color", card[5], "icon", card[6]));
            }
            mine.sort((a, b) -> text(b, "updated_at").compareTo(text(a, "updated_at")));
            JsonArray recent = new JsonArray();
            for (JsonObject ref : mine.subList(0, Math.min(10, mine.size()))) {
                recent.add(obj("full_name", ref.get("full_name"), "status", ref.get("status"), "customer_no", ref.get("customer_no"),
                        "updated_at", ref.get("updated_at")));
            }
            return ok("Agent monitoring loaded.", "dashboard_items", items, "recent_referrals", recent);
        });
    }

    // ---- helpers

    private static String no(JsonObject customer) {
        return customer.get("customer_no").getAsString();
    }

    private static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** auto_deduct lives on the customer record; absent means off. */
    private static int autoDeduct(JsonObject customer) {
        return customer.has("auto_deduct") ? customer.get("auto_deduct").getAsInt() : 0;
    }

    /** The customer's wallet movements, newest first. */
    private static List<JsonObject> transactions(StubServer s, String customerNo) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : s.list("wallet_transactions")) {
            JsonObject t = e.getAsJsonObject();
            if ("CUSTOMER".equals(text(t, "owner_type")) && customerNo.equals(text(t, "owner_no"))) rows.add(t);
        }
        rows.sort((a, b) -> text(b, "created_at").compareTo(text(a, "created_at")));
        return rows;
    }

    private static List<JsonObject> referrals(StubServer s, String customerNo) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : s.list("referrals")) {
            JsonObject ref = e.getAsJsonObject();
            if ("CUSTOMER".equals(text(ref, "referrer_type")) && customerNo.equals(text(ref, "referrer_no"))) rows.add(ref);
        }
        return rows;
    }

    /** paid stays paid; an unpaid bill past its due date is overdue. */
    private static String billStatus(JsonObject invoice) {
        String status = text(invoice, "status").toLowerCase(Locale.US);
        if (!status.equals("paid") && LocalDate.parse(text(invoice, "due_date")).isBefore(LocalDate.now())) return "overdue";
        return status;
    }

    private static JsonObject profile(StubServer s, JsonObject customer) {
        JsonObject p = s.find("customer_profiles", "customer_no", no(customer));
        return p != null ? p : new JsonObject();
    }

    /** The accounts in the customer's group, the customer's own included. */
    private static List<JsonObject> linked(StubServer s, JsonObject customer) {
        String group = text(profile(s, customer), "account_group");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : s.list(CUSTOMER)) {
            JsonObject other = e.getAsJsonObject();
            if (other == customer || (!group.isEmpty() && group.equals(text(profile(s, other), "account_group")))) rows.add(other);
        }
        return rows;
    }

    private static String photoUrl(JsonObject profile, String field) {
        return profile.has(field) ? "storage/customers/" + text(profile, field) : null;
    }

    /** The level reached with this much XP (offset 0), or the one after it (offset 1; null at the top). */
    private static JsonObject level(StubServer s, int xp, int offset) {
        JsonArray levels = s.list("loyalty_levels");
        int reached = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getAsJsonObject().get("level_from").getAsInt() <= xp) reached = i;
        }
        int index = reached + offset;
        return index < levels.size() ? levels.get(index).getAsJsonObject() : null;
    }

    private static int levelNumber(StubServer s, JsonObject level) {
        JsonArray levels = s.list("loyalty_levels");
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i) == level) return i + 1;
        }
        return 1;
    }

    /** A one-page PDF with the given lines of text. */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
