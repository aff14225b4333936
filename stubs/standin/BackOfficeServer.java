/*
 * Stand-in for the company's back-office service, for runs and tests
 * of the app. It is not the real service. It answers the calls of sync/WCFConnect and
 * sync/SyncModule from an editable data file (stubs/backoffice-data.json), keeps every package the
 * app posts (in memory and in a log file) and always refuses the licence check.
 * Plain JDK HTTP server and Jackson 1.x only, so it also runs outside Android.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * GET {@code /FinaService/DataService.svc/<Name>/param=<code>/<args...>} answers UTF-8 JSON from
 * the data file; POST {@code /FinaService/DataService.svc/<Name>} with a JSON package answers as
 * WCFConnect's SendData, SendDataWithString, SendDataWithRS or SendDataGetData reads it.
 */
public class BackOfficeServer {

    private static final String BASE = "/FinaService/DataService.svc/";
    private static final JsonNodeFactory NF = JsonNodeFactory.instance;
    private static final JsonNode MISSING = NF.objectNode().path("none");
    /** Data text such as "today", "today-3" or "today+7 10:30:00" is served as that day's date. */
    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?( .*)?", Pattern.DOTALL);
    /** Every POST the app sends, with the key its package carries at the top. */
    private static final Map<String, String> POSTS = Map.ofEntries(
            Map.entry("CheckLicense", "license"),
            Map.entry("SetCustomerOrders", "generaldocs"),
            Map.entry("SetRSProductsOut", "generaldocs"),
            Map.entry("SetCustomerInventories", "generaldocs"),
            Map.entry("SetMoneyIn", "generaldocs"),
            Map.entry("SetStoreOrder", "generaldocs"),
            Map.entry("SetOrderRealize", "realize"),
            Map.entry("SetCoordinates", "add"),
            Map.entry("SetProductsOut", "generaldocs"),
            Map.entry("SetCustomerReturns", "generaldocs"),
            Map.entry("SetProductMove", "generaldocs"),
            Map.entry("SetCheckOrderRest", "data"),
            Map.entry("SetCheckReturn", "data"),
            Map.entry("SetWaybillClose", "data"),
            Map.entry("SetProductOutStatus", "data"),
            Map.entry("SetNewCustomer", "customer"));

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final ObjectNode data;
    private final File logFile;
    private final Map<String, List<String>> received = new HashMap<>();
    /** Documents answered with a waybill number: name, tdate, contr_id, amount, num. */
    private final List<ObjectNode> issued = new ArrayList<>();
    private final Set<String> closed = new HashSet<>();
    private long nextWaybill;

    public BackOfficeServer(int port, File dataFile, File logDir) throws IOException {
        JsonNode read = mapper.readTree(dataFile);
        if (!read.isObject()) {
            throw new IOException("The data file must hold one JSON object: " + dataFile);
        }
        data = (ObjectNode) read;
        nextWaybill = data.path("next_waybill").asLong(1000);
        logDir.mkdirs();
        logFile = new File(logDir, "backoffice-posts.jsonl");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The bodies posted to name, oldest first. */
    public synchronized List<String> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, List.of()));
    }

    /** Forgets the posts kept in memory; the log file stays. */
    public synchronized void clearReceived() {
        received.clear();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/backoffice-data.json");
        File logDir = new File(args.length > 2 ? args[2] : "target/backoffice-log");
        BackOfficeServer standIn = new BackOfficeServer(port, dataFile, logDir);
        standIn.start();
        System.out.println("Back-office stand-in serving http://127.0.0.1:" + standIn.getPort() + BASE
                + " (posts logged to " + standIn.logFile + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.startsWith(BASE) ? path.substring(BASE.length()).split("/", -1) : new String[]{""};
            // as the licence server's stand-in it refuses every CheckLicense, whatever the path holds before the name
            String name = path.endsWith("/CheckLicense") ? "CheckLicense" : parts[0];
            JsonNode answer = null;
            if ("CheckLicense".equals(name) || "POST".equals(exchange.getRequestMethod()) && POSTS.containsKey(name)) {
                answer = post(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod()) && parts.length > 1 && parts[1].startsWith("param=")) {
                answer = get(name, Arrays.copyOfRange(parts, 2, parts.length));
            }
            if (answer == null) {
                reply(exchange, 404, NF.textNode("Error: no such call: " + exchange.getRequestMethod() + " " + path));
            } else {
                reply(exchange, 200, answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, NF.textNode("Error: " + e));
        } finally {
            exchange.close();
        }
    }

    private void reply(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        byte[] body = mapper.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- GET

    private synchronized JsonNode get(String name, String[] a) {
        JsonNode d = dated(data);
        switch (name) {
            case "GetCustomers": {
                ArrayNode customers = select(d.path("customers"), c -> belongs(c, "distributor", arg(a, 0)), "distributor");
                Set<String> ids = new HashSet<>();
                for (JsonNode c : customers) {
                    ids.add(c.path("id").asText());
                }
                return object("Customer", customers, "Terms", d.path("terms"),
                        "Addresses", select(d.path("addresses"), r -> ids.contains(r.path("id").asText())),
                        "GroupCustomers", d.path("customer_groups"));
            }
            case "GetProducts":
                return object("Products", d.path("products"), "GroupProducts", d.path("product_groups"));
            case "GetProductsAmounts": {
                ArrayNode amounts = NF.arrayNode();
                for (JsonNode p : d.path("products")) {
                    ObjectNode row = amounts.addObject();
                    row.put("id", p.path("id").asInt());
                    row.put("am", stock(d, arg(a, 1), p.path("id").asText()));
                    row.put("b_am", stock(d, arg(a, 0), p.path("id").asText()));
                }
                ArrayNode waybills = shipping(d, arg(a, 0), false);
                ObjectNode answer = object("productamounts", amounts);
                answer.put("waybill", waybills.size() > 0 ? waybills.get(0).path("wb_id").asInt() : 0);
                return answer;
            }
            case "GetProductsAmountsSchedules":
                return select(d.path("stock_schedules"), r -> own(r, "distributor", arg(a, 0)), "distributor");
            case "GetProductPrices":
                return object("productprices", productPrices(d, arg(a, 0)));
            case "GetCustomerPrices":
                return object("customerprices", d.path("customer_prices"));
            case "GetPrices":
                return object("prices", select(d.path("price_types"), r -> own(r, "distributor", arg(a, 0)), "distributor"));
            case "GetSales":
                return object("sales", d.path("sales_bands"));
            case "GetCompanyRs": {
                ObjectNode company = without(d.path("company_rs"), "vans");
                JsonNode van = byField(d.path("company_rs").path("vans"), "user", arg(a, 0));
                for (String field : new String[]{"auto_mr", "auto_nm", "per_name", "per_code"}) {
                    company.put(field, van.path(field).asText());
                }
                return company;
            }
            case "GetSettings":
                return object("settings", select(d.path("settings"), r -> own(r, "distributor", arg(a, 0)), "distributor"));
            case "GetProductsOut": {
                String day = isoDay(arg(a, 1));
                return object("returnouts", select(d.path("sales"),
                        r -> r.path("user").asText().equals(arg(a, 0)) && day(r, "date").equals(day), "user", "distributor"));
            }
            case "GetProductImagesCount":
                return NF.numberNode(d.path("product_images").size());
            case "GetProductImages": {
                ArrayNode images = NF.arrayNode();
                JsonNode all = d.path("product_images");
                for (int i = Math.max((int) number(arg(a, 0)), 1); i <= Math.min((int) number(arg(a, 1)), all.size()); i++) {
                    images.add(all.get(i - 1));
                }
                return object("productimages", images);
            }
            case "GetProductShipping":
                return object("shipping", shipping(d, arg(a, 0), true));
            case "GetDistributor":
                return NF.textNode(byField(d.path("distributors"), "id", arg(a, 0)).path("nm").asText());
            case "GetDistributors":
                return idNames(d.path("distributors"), r -> true);
            case "GetCashes":
                return idNames(d.path("cashes"), r -> true);
            case "GetGroupProducts":
                return idNames(d.path("product_groups"), r -> true);
            case "GetStores":
                return idNames(d.path("stores"), r -> !"0".equals(arg(a, 0)) || r.path("van").asBoolean());
            case "GetCustomerDebt":
                return NF.numberNode(debt(d, arg(a, 0), arg(a, 1), arg(a, 2), ""));
            case "GetPayDocuments":
                return object("paydocuments",
                        select(d.path("pay_documents"), r -> r.path("c_id").asText().equals(arg(a, 0)), "c_id"));
            case "GetPayAmount":
                return NF.numberNode(byField(d.path("pay_documents"), "id", arg(a, 0)).path("rest").asDouble());
            case "GetCustomerCycle":
                return customerCycle(d, arg(a, 2), arg(a, 0), arg(a, 1), arg(a, 3), arg(a, 4));
            case "GetMarshrutPreseller": {
                ArrayNode route = NF.arrayNode();
                for (JsonNode c : customersOf(d, arg(a, 0))) {
                    double debt = debt(d, c.path("id").asText(), arg(a, 0), "1", "");
                    ObjectNode row = route.addObject();
                    row.put("db", debt);
                    row.put("id", c.path("id").asInt());
                    row.put("cd", c.path("lm").asDouble() > 0 && debt > c.path("lm").asDouble() ? 1 : 0);
                }
                return route;
            }
            // reports
            case "GetCustomersDebt": {
                ArrayNode rows = NF.arrayNode();
                for (JsonNode c : customersOf(d, "1".equals(arg(a, 3)) ? "" : arg(a, 1))) {
                    double debt = debt(d, c.path("id").asText(), arg(a, 1), arg(a, 2), arg(a, 0));
                    if (debt != 0) {
                        ObjectNode row = rows.addObject();
                        row.put("nm", c.path("nm").asText());
                        row.put("am", debt);
                        row.put("rg", c.path("rg").asText());
                    }
                }
                return object("customerdebt", rows);
            }
            case "GetCustomersDebtByDistributor": {
                ArrayNode rows = NF.arrayNode();
                for (JsonNode c : customersOf(d, arg(a, 0))) {
                    double debt = debt(d, c.path("id").asText(), arg(a, 0), "0", "");
                    if (debt != 0) {
                        ObjectNode row = rows.addObject();
                        row.put("name", c.path("nm").asText());
                        row.put("code", c.path("cd").asText());
                        row.put("address", c.path("adr").asText());
                        row.put("amount", debt);
                    }
                }
                return object("rest", rows);
            }
            case "GetCustomersDetailDebt":
                return detailDebt(d, arg(a, 0), arg(a, 1), arg(a, 2));
            case "GetSalesSummary": {
                Map<String, Double> byCustomer = new LinkedHashMap<>();
                double total = 0;
                for (JsonNode s : d.path("sales")) {
                    if (belongs(s, "distributor", arg(a, 0)) && belongs(s, "user", arg(a, 1))
                            && within(day(s, "date"), arg(a, 2), arg(a, 3))) {
                        byCustomer.merge(customerName(d, s.path("contr_id").asText()), s.path("amount").asDouble(), Double::sum);
                        total += s.path("amount").asDouble();
                    }
                }
                ArrayNode rows = NF.arrayNode();
                byCustomer.forEach((customer, amount) -> {
                    ObjectNode row = rows.addObject();
                    row.put("nm", customer);
                    row.put("am", round(amount));
                });
                ObjectNode answer = object("salessumm", rows);
                answer.put("summ", round(total));
                return answer;
            }
            case "GetSummIn":
                return object("summin", ledgerReport(d, "money", arg(a, 0), arg(a, 1), arg(a, 2), "dt", "cst", "am"));
            case "GetTanxisAmogebisReestr":
                return object("summ_reester", ledgerReport(d, "money", arg(a, 0), arg(a, 1), arg(a, 2), "dt", "cust", "am"));
            case "GetZeddebulisReestr":
                return object("zed_reester", ledgerReport(d, "sale", arg(a, 0), arg(a, 1), arg(a, 2), "num", "cust", "am"));
            case "GetCustomerInventories": {
                ArrayNode rows = NF.arrayNode();
                for (JsonNode r : d.path("customer_inventories")) {
                    if (belongs(r, "distributor", arg(a, 0)) && within(day(r, "dt"), arg(a, 1), arg(a, 2))) {
                        ObjectNode row = rows.addObject();
                        row.put("dt", r.path("dt").asText());
                        row.put("cst", customerName(d, r.path("c_id").asText()));
                        row.put("am", r.path("am").asDouble());
                    }
                }
                return object("summin", rows);
            }
            case "GetSamushaosReestr":
                return workRegister(d, arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3));
            case "GetProductFinalRest": {
                ArrayNode rows = NF.arrayNode();
                for (JsonNode p : d.path("products")) {
                    double amount = stock(d, arg(a, 0), p.path("id").asText());
                    if (amount != 0) {
                        ObjectNode row = rows.addObject();
                        row.put("id", p.path("id").asText());
                        row.put("nm", p.path("nm").asText());
                        row.put("cd", p.path("cd").asText());
                        row.put("am", amount);
                    }
                }
                return object("final_rest", rows);
            }
            case "GetStaffAmountSchedules":
                return idNames(d.path("amount_schedules"), r -> true);
            case "GetStaffAmountScheduleFlow": {
                ArrayNode rows = NF.arrayNode();
                JsonNode schedule = byField(d.path("amount_schedules"), "id", arg(a, 0));
                for (JsonNode r : schedule.path("rows")) {
                    if (own(r, "distributor", arg(a, 1))) {
                        ObjectNode row = without(r, "distributor");
                        row.put("diff", round(r.path("am").asDouble() - r.path("d_am").asDouble()));
                        rows.add(row);
                    }
                }
                return rows;
            }
            case "GetTaraRest": {
                ArrayNode rows = NF.arrayNode();
                for (JsonNode r : d.path("tara_rests")) {
                    JsonNode product = product(d, r.path("p_id").asText());
                    if (r.path("c_id").asText().equals(arg(a, 2)) && inGroup(d, product.path("g_id").asText(), arg(a, 3))) {
                        ObjectNode row = rows.addObject();
                        row.put("nm", product.path("nm").asText());
                        row.put("rst", r.path("rst").asText());
                    }
                }
                return object("tararest", rows);
            }
            case "GetBortRestByDistributor": {
                ArrayNode rows = NF.arrayNode();
                String van = byField(d.path("distributors"), "id", arg(a, 0)).path("user").asText();
                for (JsonNode p : d.path("products")) {
                    double amount = stock(d, van, p.path("id").asText());
                    if (amount != 0) {
                        ObjectNode row = rows.addObject();
                        row.put("nm", p.path("nm").asText());
                        row.put("rst", plain(amount));
                    }
                }
                return object("tararest", rows);
            }
            default:
                return null;
        }
    }

    /** Base prices; with the by-period flag on, the period prices valid today replace them. */
    private ArrayNode productPrices(JsonNode d, String byPeriod) {
        Map<String, ObjectNode> prices = new LinkedHashMap<>();
        for (JsonNode r : d.path("product_prices")) {
            prices.put(r.path("p_id").asText() + "/" + r.path("prc_id").asText(), without(r));
        }
        String today = LocalDate.now().toString();
        if (!byPeriod.isEmpty() && !"0".equals(byPeriod)) {
            for (JsonNode r : d.path("period_prices")) {
                if (within(today, day(r, "from"), day(r, "to"))) {
                    prices.put(r.path("p_id").asText() + "/" + r.path("prc_id").asText(), without(r, "from", "to"));
                }
            }
        }
        ArrayNode rows = NF.arrayNode();
        rows.addAll(new ArrayList<JsonNode>(prices.values()));
        return rows;
    }

    /** Shipping waybills of a van (or the one waybill with that id), newest first. */
    private ArrayNode shipping(JsonNode d, String id, boolean byWaybillToo) {
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode r : d.path("shipping_waybills")) {
            if (r.path("user").asText().equals(id) || byWaybillToo && r.path("wb_id").asText().equals(id)) {
                rows.add(without(r, "user"));
            }
        }
        rows.sort(Comparator.comparing((JsonNode r) -> r.path("dt").asText()).reversed());
        ArrayNode answer = NF.arrayNode();
        answer.addAll(rows);
        return answer;
    }

    private JsonNode customerCycle(JsonNode d, String customer, String from, String to, String distributor, String debtState) {
        double start = 0;
        double end = 0;
        ArrayNode rows = NF.arrayNode();
        for (JsonNode r : ledger(d, customer, distributor, debtState)) {
            if (!from.isEmpty() && day(r, "dt").compareTo(from) < 0) {
                start += net(r);
            } else if (within(day(r, "dt"), from, to)) {
                end += net(r);
                rows.add(without(r, "c_id", "distributor", "doc"));
            }
        }
        ObjectNode balances = NF.objectNode();
        balances.put("eAm", round(start + end));
        balances.put("sAm", round(start));
        return object("debitcredit", list(balances), "customercycles", rows);
    }

    private JsonNode detailDebt(JsonNode d, String distributor, String from, String to) {
        ArrayNode rows = NF.arrayNode();
        for (JsonNode c : customersOf(d, distributor)) {
            double start = 0;
            double in = 0;
            double paid = 0;
            for (JsonNode r : ledger(d, c.path("id").asText(), distributor, "0")) {
                if (!from.isEmpty() && day(r, "dt").compareTo(from) < 0) {
                    start += net(r);
                } else if (within(day(r, "dt"), from, to)) {
                    in += r.path("am").asDouble();
                    paid += r.path("p_am").asDouble();
                }
            }
            ObjectNode row = rows.addObject();
            row.put("name", c.path("nm").asText());
            row.put("start_rest", round(start));
            row.put("_in", round(in));
            row.put("paid", round(paid));
            row.put("end_rest", round(start + in - paid));
        }
        return rows;
    }

    /** Sales of the van and money taken by the distributor in the range, and the products sold. */
    private JsonNode workRegister(JsonNode d, String distributor, String user, String from, String to) {
        double sold = 0;
        double consignment = 0;
        Map<String, Double> quantities = new LinkedHashMap<>();
        for (JsonNode s : d.path("sales")) {
            if (belongs(s, "user", user) && within(day(s, "date"), from, to)) {
                sold += s.path("amount").asDouble();
                if ("2".equals(s.path("p_type").asText())) {
                    consignment += s.path("amount").asDouble();
                }
                for (JsonNode item : s.path("items")) {
                    quantities.merge(item.path("product_id").asText(), item.path("quantity").asDouble(), Double::sum);
                }
            }
        }
        double money = 0;
        for (JsonNode r : d.path("customer_cycle")) {
            if ("money".equals(r.path("doc").asText()) && belongs(r, "distributor", distributor)
                    && within(day(r, "dt"), from, to)) {
                money += r.path("p_am").asDouble();
            }
        }
        ArrayNode rows = NF.arrayNode();
        quantities.forEach((id, quantity) -> {
            ObjectNode row = rows.addObject();
            row.put("qt", plain(quantity));
            row.put("prod", product(d, id).path("nm").asText());
            row.put("b_qt", stock(d, user, id));
        });
        ObjectNode answer = NF.objectNode();
        answer.put("consig_sum", plain(consignment));
        answer.put("diff_sum", plain(sold - money));
        answer.put("out_moneyIn_sum", plain(money));
        answer.put("out_sum", plain(sold));
        answer.put("work_reestr", rows);
        return answer;
    }

    /** Account rows of one kind ("money" or "sale") of the distributor in the range. */
    private ArrayNode ledgerReport(JsonNode d, String doc, String distributor, String from, String to,
                                   String first, String customer, String amount) {
        ArrayNode rows = NF.arrayNode();
        for (JsonNode r : d.path("customer_cycle")) {
            if (doc.equals(r.path("doc").asText()) && belongs(r, "distributor", distributor) && within(day(r, "dt"), from, to)) {
                ObjectNode row = rows.addObject();
                row.put(first, "num".equals(first) ? r.path("w_num").asText() : r.path("dt").asText());
                row.put(customer, customerName(d, r.path("c_id").asText()));
                row.put(amount, "sale".equals(doc) ? r.path("am").asDouble() : r.path("p_am").asDouble());
            }
        }
        return rows;
    }

    /**
     * The customer's account rows, oldest first: all of them when custDebtState is "1", otherwise
     * only the distributor's.
     */
    private List<JsonNode> ledger(JsonNode d, String customer, String distributor, String debtState) {
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode r : d.path("customer_cycle")) {
            if (r.path("c_id").asText().equals(customer) && ("1".equals(debtState) || belongs(r, "distributor", distributor))) {
                rows.add(r);
            }
        }
        rows.sort(Comparator.comparing((JsonNode r) -> r.path("dt").asText()));
        return rows;
    }

    private double debt(JsonNode d, String customer, String distributor, String debtState, String upTo) {
        double debt = 0;
        for (JsonNode r : ledger(d, customer, distributor, debtState)) {
            if (within(day(r, "dt"), "", upTo)) {
                debt += net(r);
            }
        }
        return round(debt);
    }

    private static double net(JsonNode r) {
        return r.path("am").asDouble() - r.path("p_am").asDouble();
    }

    private List<JsonNode> customersOf(JsonNode d, String distributor) {
        List<JsonNode> customers = new ArrayList<>();
        for (JsonNode c : d.path("customers")) {
            if (belongs(c, "distributor", distributor)) {
                customers.add(c);
            }
        }
        return customers;
    }

    /** Sum of the product's stock over the comma-separated store ids. */
    private static double stock(JsonNode d, String stores, String productId) {
        Set<String> ids = new HashSet<>();
        for (String id : stores.split(",")) {
            ids.add(id.trim());
        }
        double amount = 0;
        for (JsonNode r : d.path("stock")) {
            if (ids.contains(r.path("store").asText()) && r.path("id").asText().equals(productId)) {
                amount += r.path("am").asDouble();
            }
        }
        return amount;
    }

    /** True when the group is the wanted one or lies under it; a blank wanted group takes all. */
    private static boolean inGroup(JsonNode d, String group, String wanted) {
        for (int depth = 0; !group.isEmpty() && depth < 20; depth++) {
            if (wanted.isEmpty() || group.equals(wanted)) {
                return true;
            }
            group = byField(d.path("product_groups"), "id", group).path("pr_id").asText();
        }
        return wanted.isEmpty();
    }

    private static JsonNode product(JsonNode d, String id) {
        return byField(d.path("products"), "id", id);
    }

    private static String customerName(JsonNode d, String id) {
        return byField(d.path("customers"), "id", id).path("nm").asText();
    }

    // ---------------------------------------------------------------- POST

    private synchronized JsonNode post(String name, String body) throws IOException {
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
        JsonNode in;
        try {
            in = mapper.readTree(body);
        } catch (IOException e) {
            in = null;
        }
        ObjectNode line = NF.objectNode();
        line.put("name", name);
        line.put("body", in != null ? in : NF.textNode(body));
        Files.write(logFile.toPath(), (mapper.writeValueAsString(line) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        JsonNode pkg = in == null ? MISSING : in.path(POSTS.get(name));
        boolean sound = pkg.isObject() || pkg.isTextual();
        String[] parts = pkg.asText().split("@", -1);
        JsonNode d = dated(data);
        switch (name) {
            case "CheckLicense":
                return NF.textNode("Error: licence not valid");
            case "SetProductsOut":
            case "SetCustomerReturns":
                return NF.textNode(sound ? "1#" + issue(name, pkg) : "0#დოკუმენტი ცარიელია");
            case "SetProductMove":
                return NF.textNode(sound ? issue(name, pkg) : "დოკუმენტი ცარიელია.");
            case "SetCheckOrderRest": {
                ArrayNode amounts = NF.arrayNode();
                for (JsonNode p : in == null ? NF.arrayNode() : in.path("product")) {
                    ObjectNode row = amounts.addObject();
                    row.put("id", p.path("id").asText());
                    row.put("am", stock(d, part(parts, 1), p.path("id").asText()));
                }
                return object("productamounts", amounts);
            }
            case "SetCheckReturn": {
                // The store takes back only products it keeps: the others are answered as refused.
                ArrayNode refused = NF.arrayNode();
                for (JsonNode p : in == null ? NF.arrayNode() : in.path("product")) {
                    String id = p.path("id").asText();
                    boolean keeps = !first(d.path("stock"),
                            r -> r.path("store").asText().equals(part(parts, 1)) && r.path("id").asText().equals(id)).isMissingNode();
                    if (!keeps) {
                        ObjectNode row = refused.addObject();
                        row.put("id", id);
                        row.put("nm", product(d, id).path("nm").asText());
                    }
                }
                return refused;
            }
            case "SetWaybillClose":
                return NF.textNode(closeWaybill(d, part(parts, 1), part(parts, 2)));
            case "SetProductOutStatus":
                return NF.textNode(productOutStatus(d, part(parts, 1), part(parts, 2), part(parts, 3)));
            case "SetNewCustomer":
                return newCustomer(pkg);
            default:
                return NF.booleanNode(sound);
        }
    }

    /** A new waybill number, or the one given before to the same document sent again. */
    private String issue(String name, JsonNode pkg) {
        for (ObjectNode doc : issued) {
            if (doc.path("name").asText().equals(name) && doc.path("tdate").equals(pkg.path("tdate"))
                    && doc.path("contr_id").equals(pkg.path("contr_id")) && doc.path("amount").equals(pkg.path("amount"))) {
                return doc.path("num").asText();
            }
        }
        ObjectNode doc = NF.objectNode();
        doc.put("name", name);
        doc.put("tdate", pkg.path("tdate"));
        doc.put("contr_id", pkg.path("contr_id"));
        doc.put("amount", pkg.path("amount"));
        doc.put("num", String.valueOf(nextWaybill++));
        issued.add(doc);
        return doc.path("num").asText();
    }

    private String closeWaybill(JsonNode d, String number, String kind) {
        boolean known;
        switch (kind) {
            case "DISTRIBUTION":
                known = !byField(d.path("shipping_waybills"), "wb_nm", number).isMissingNode();
                break;
            case "OUT":
                known = !byField(d.path("sales"), "w_num", number).isMissingNode() || issued("SetProductsOut", number);
                break;
            case "RETURN":
                known = issued("SetCustomerReturns", number);
                break;
            default:
                return "უცნობი დოკუმენტის ტიპი: " + kind;
        }
        if (!known) {
            return "ზედნადები " + number + " ვერ მოიძებნა";
        }
        return "ზედნადები " + number + (closed.add(kind + "@" + number) ? " დაიხურა" : " უკვე დახურულია");
    }

    private boolean issued(String name, String number) {
        return issued.stream().anyMatch(r -> r.path("name").asText().equals(name) && r.path("num").asText().equals(number));
    }

    /**
     * The waybill number of the sale with this date, customer and sum, or "no". The parts are read
     * in the order ProductOutsListActivity.OnStatusChange passes them to SyncProductOutStatus.
     */
    private String productOutStatus(JsonNode d, String date, String customer, String sum) {
        double amount = number(sum);
        for (ObjectNode doc : issued) {
            if (doc.path("name").asText().equals("SetProductsOut") && doc.path("tdate").asText().equals(date)
                    && doc.path("contr_id").asText().equals(customer)
                    && Math.abs(doc.path("amount").asDouble() - amount) < 0.005) {
                return doc.path("num").asText();
            }
        }
        JsonNode sale = first(d.path("sales"), r -> r.path("date").asText().equals(date)
                && r.path("contr_id").asText().equals(customer) && Math.abs(r.path("amount").asDouble() - amount) < 0.005);
        return sale.isMissingNode() ? "no" : sale.path("w_num").asText();
    }

    /** Adds the customer and answers it as GetCustomers does; a blank cd marks a refusal in nm. */
    private JsonNode newCustomer(JsonNode pkg) {
        String code = pkg.path("code").asText().trim();
        String name = pkg.path("name").asText().trim();
        String refusal = code.isEmpty() ? "მყიდველის საიდენტიფიკაციო კოდი არ არის მითითებული"
                : name.isEmpty() ? "მყიდველის დასახელება არ არის მითითებული"
                : byField(data.path("customers"), "cd", code).isMissingNode() ? null
                : "მყიდველი კოდით " + code + " უკვე არსებობს";
        int id = 0;
        for (JsonNode c : data.path("customers")) {
            id = Math.max(id, c.path("id").asInt());
        }
        ObjectNode customer = NF.objectNode();
        customer.put("id", refusal == null ? id + 1 : 0);
        customer.put("nm", refusal == null ? name : refusal);
        customer.put("g_id", first(data.path("customer_groups"), r -> r.path("pr_id").asInt() == 0).path("id").asInt());
        customer.put("cd", refusal == null ? code : "");
        customer.put("tel", "");
        customer.put("adr", pkg.path("address").asText());
        customer.put("tp", 0);
        customer.put("v_tp", (int) number(pkg.path("vat").asText()));
        customer.put("sh_nm", name);
        customer.put("rg", "");
        customer.put("lm", "0");
        customer.put("p_id", data.path("price_types").path(0).path("id").asInt());
        customer.put("dsc", 0);
        customer.put("cp", 0);
        customer.put("vd", 0);
        if (refusal == null) {
            ObjectNode kept = without(customer);
            String staff = pkg.path("staff_id").asText();
            if (!staff.isEmpty() && !"0".equals(staff)) {
                kept.put("distributor", list(NF.numberNode((int) number(staff))));
            }
            ((ArrayNode) data.path("customers")).add(kept);
        }
        return customer;
    }

    // ---------------------------------------------------------------- helpers

    private static String arg(String[] args, int i) {
        return i < args.length ? args[i].trim() : "";
    }

    private static String part(String[] parts, int i) {
        return i < parts.length ? parts[i].trim() : "";
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** A number as text without trailing zeros, e.g. 40.0 as "40" and 130.50 as "130.5". */
    private static String plain(double value) {
        return BigDecimal.valueOf(round(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * A row belongs to a value when the value is blank or "0", the row lacks the field, or the
     * field (or one entry of its array) equals it.
     */
    private static boolean belongs(JsonNode row, String field, String value) {
        JsonNode own = row.path(field);
        if (value.isEmpty() || "0".equals(value) || own.isMissingNode()) {
            return true;
        }
        for (JsonNode entry : own.isArray() ? own : list(own)) {
            if (entry.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Rows for everyone, or for exactly this value: a blank or "0" value gets only the former. */
    private static boolean own(JsonNode row, String field, String value) {
        return row.path(field).isMissingNode() || !value.isEmpty() && !"0".equals(value) && belongs(row, field, value);
    }

    /** The yyyy-MM-dd part of a date field. */
    private static String day(JsonNode row, String field) {
        String text = row.path(field).asText();
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

    /** MM-dd-yyyy (as GetProductsOut sends it) to yyyy-MM-dd; other text stays. */
    private static String isoDay(String date) {
        return date.matches("\\d\\d-\\d\\d-\\d{4}") ? date.substring(6) + "-" + date.substring(0, 5) : date;
    }

    /** Whether a yyyy-MM-dd day lies in the range; blank ends are open. */
    private static boolean within(String day, String from, String to) {
        String last = to.length() > 10 ? to.substring(0, 10) : to;
        return (from.isEmpty() || day.compareTo(from) >= 0) && (last.isEmpty() || day.compareTo(last) <= 0);
    }

    private static JsonNode first(JsonNode list, Predicate<JsonNode> test) {
        for (JsonNode r : list) {
            if (test.test(r)) {
                return r;
            }
        }
        return MISSING;
    }

    private static JsonNode byField(JsonNode list, String field, String value) {
        return first(list, r -> r.path(field).asText().equals(value));
    }

    /** Copies of the matching rows without the steering fields named. */
    private static ArrayNode select(JsonNode list, Predicate<JsonNode> test, String... steering) {
        ArrayNode rows = NF.arrayNode();
        for (JsonNode r : list) {
            if (test.test(r)) {
                rows.add(without(r, steering));
            }
        }
        return rows;
    }

    private static ArrayNode idNames(JsonNode list, Predicate<JsonNode> test) {
        ArrayNode rows = NF.arrayNode();
        for (JsonNode r : list) {
            if (test.test(r)) {
                ObjectNode row = rows.addObject();
                row.put("id", r.path("id"));
                row.put("nm", r.path("nm"));
            }
        }
        return rows;
    }

    private static ObjectNode without(JsonNode row, String... fields) {
        ObjectNode copy = NF.objectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = row.getFields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            if (!Arrays.asList(fields).contains(field.getKey())) {
                copy.put(field.getKey(), field.getValue());
            }
        }
        return copy;
    }

    private static ArrayNode list(JsonNode... items) {
        ArrayNode list = NF.arrayNode();
        for (JsonNode item : items) {
            list.add(item);
        }
        return list;
    }

    private static ObjectNode object(Object... keysAndValues) {
        ObjectNode node = NF.objectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.put((String) keysAndValues[i], (JsonNode) keysAndValues[i + 1]);
        }
        return node;
    }

    /** A copy of the data with every "today[+-N][ time]" text turned into a date. */
    private static JsonNode dated(JsonNode node) {
        if (node.isObject()) {
            ObjectNode copy = NF.objectNode();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                copy.put(field.getKey(), dated(field.getValue()));
            }
            return copy;
        }
        if (node.isArray()) {
            ArrayNode copy = NF.arrayNode();
            for (JsonNode entry : node) {
                copy.add(dated(entry));
            }
            return copy;
        }
        Matcher m = node.isTextual() ? TODAY.matcher(node.getTextValue()) : null;
        if (m != null && m.matches()) {
            LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
            return NF.textNode(day + (m.group(2) == null ? "" : m.group(2)));
        }
        return node;
    }
}
