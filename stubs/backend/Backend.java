/*
 * The synchronized `handle` serves one request at a time, routing /pay to the HTML tip page,
 * multipart bodies to `form` (SMS, last activity, balance, payment list, withdrawal, transfer) and
 * other bodies, parsed as JSON, to `json` (registration and phone, email or Google sign-in).
 * `sendSms` keeps each code under a random guid; registration or phone sign-in accepts it once,
 * for the matching kind, when guid and otp match. Each sign-in or registration answers the
 * customer fields plus an `fb_token` built by `Tokens.create` from id, email and name. Payment
 * types 0 and 1 raise saldo; 2 and 3 lower it.
 */
package backend;

import com.google.firebase.auth.Tokens;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (stubs/) for the app's REST backend: a small working server on a loopback port, with
 * its state in memory for the life of the process. It answers every call with HTTP 200, and with
 * an "error" text when it refuses the request. SMS messages are written to its log. Tips arrive
 * through the pay link, GET and POST /pay?id=external id.
 * Start: see README ("mvn -q compile exec:java -Dexec.mainClass=backend.Backend [-Dbackend.port=8080]").
 */
public class Backend {
    private static final String[] PAYMENT_TYPES = {"Tips", "TransferIn", "TransferOut", "Withdraw"};
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final PrintStream log;
    private final List<Customer> customers = new ArrayList<>();
    private final Map<String, Sms> smsByGuid = new HashMap<>();

    static class Customer {
        long code;
        String id, firstName, lastName, email, city, company, phone, password;
        double saldo;
        final List<Map<String, Object>> payments = new ArrayList<>();
        final Map<String, String> device = new HashMap<>();
    }

    static class Sms {
        String phone, code;
        boolean register, used;
    }

    public Backend(PrintStream log) {
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(System.out);
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/ (pay link http://127.0.0.1:" + port + "/pay)");
    }

    /** Starts the server on the loopback port (0 for a free one) and answers the port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (path.equals("/pay")) {
                Map<String, String> form = urlForm(exchange.getRequestURI().getRawQuery());
                form.putAll(urlForm(new String(body, StandardCharsets.UTF_8)));
                reply(exchange, "text/html; charset=utf-8", payPage(form, exchange.getRequestMethod().equals("POST")));
                return;
            }
            Object answer;
            if (type.startsWith("multipart/form-data")) {
                answer = form(path, multipart(body, type.substring(type.indexOf("boundary=") + 9)));
            } else {
                answer = json(path, gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            reply(exchange, "application/json; charset=utf-8", gson.toJson(answer));
        } catch (RuntimeException e) {
            e.printStackTrace(log);
            reply(exchange, "application/json; charset=utf-8", gson.toJson(error("Cerere greșită")));
        }
    }

    private Object form(String path, Map<String, String> form) {
        if (path.endsWith("/authentication/bysms")) {
            return sendSms(form);
        }
        Customer customer = byId(form.get("userId"));
        if (path.endsWith("/user/last-active")) {
            if (customer != null) {
                customer.device.putAll(form);
                log.println("Last active: customer " + customer.code + ", device " + form.get("deviceId")
                        + ", token " + form.get("fmcToken") + ", app " + form.get("appVersion"));
            }
            return new HashMap<>();
        }
        if (customer == null) {
            return path.startsWith("/payment/") ? error("Utilizator necunoscut") : null;
        }
        switch (path) {
            case "/payment/current-saldo":
                Map<String, Object> saldo = new HashMap<>();
                saldo.put("saldo", customer.saldo);
                return saldo;
            case "/payment/list":
                int rows = Integer.parseInt(form.get("rowCount"));
                int from = Math.max(0, (Integer.parseInt(form.get("page")) - 1) * rows);
                List<Map<String, Object>> page = new ArrayList<>();
                for (int i = customer.payments.size() - 1 - from; i >= 0 && page.size() < rows; i--) {
                    page.add(customer.payments.get(i));
                }
                Map<String, Object> list = new HashMap<>();
                list.put("result", page);
                return list;
            case "/payment/withdrawals":
                return withdraw(customer, form);
            case "/payment/transfer-to-user":
                return transfer(customer, form);
            default:
                return null;
        }
    }

    private Object json(String path, JsonObject request) {
        switch (path) {
            case "/user/register":
                return register(request);
            case "/authentication/getcustomerbyphone":
                Sms sms = checkedSms(request, false);
                Customer byPhone = sms == null ? null : byPhone(sms.phone);
                if (byPhone == null) {
                    return error("Cod de activare greșit");
                }
                sms.used = true;
                return customerResult(byPhone);
            case "/authentication/getcustomerbyemail":
                Customer byEmail = byEmail(text(request, "email"));
                if (byEmail == null || !byEmail.password.equals(text(request, "password"))) {
                    return error("Email sau parolă greșită");
                }
                return customerResult(byEmail);
            case "/authentication/getcustomerbygoogletoken":
                String email = text(request, "email");
                if (email == null || email.isEmpty()) {
                    Map<String, String> claims = Tokens.read(text(request, "token"));
                    email = claims == null ? null : claims.get("email");
                }
                Customer known = byEmail(email);
                return known == null ? error("not_registered") : customerResult(known);
            default:
                return null;
        }
    }

    private Object sendSms(Map<String, String> form) {
        String phone = form.get("phone");
        boolean register = Boolean.parseBoolean(form.get("is_register"));
        Customer customer = byPhone(phone);
        Map<String, Object> result = new HashMap<>();
        if (register && customer != null) {
            return error("Acest număr de telefon este deja înregistrat");
        }
        if (!register && customer == null) {
            result.put("needBeRegistered", true);
            return result;
        }
        Sms sms = new Sms();
        sms.phone = phone;
        sms.register = register;
        sms.code = String.format("%04d", random.nextInt(10000));
        String guid = UUID.randomUUID().toString();
        smsByGuid.put(guid, sms);
        log.println("SMS to " + phone + " in " + form.get("countryIso") + ": Tips.Md code " + sms.code);
        result.put("result", "sent");
        result.put("guid", guid);
        result.put("needBeRegistered", false);
        return result;
    }

    private Object register(JsonObject request) {
        Sms sms = checkedSms(request, true);
        if (sms == null) {
            return error("Cod de activare greșit");
        }
        if (byPhone(sms.phone) != null) {
            return error("Acest număr de telefon este deja înregistrat");
        }
        JsonObject client = request.getAsJsonObject("client");
        Customer customer = new Customer();
        customer.id = UUID.randomUUID().toString();
        do {
            customer.code = 100_000_000L + random.nextInt(900_000_000);
        } while (byCode(customer.code) != null);
        customer.firstName = text(client, "firstName");
        customer.lastName = text(client, "lastName");
        customer.email = text(client, "email");
        customer.company = text(client, "company");
        customer.password = text(client, "password");
        customer.phone = sms.phone;
        customers.add(customer);
        sms.used = true;
        return customerResult(customer);
    }

    private Object withdraw(Customer customer, Map<String, String> form) {
        double amount = amount(form);
        if (amount <= 0 || amount > customer.saldo) {
            return error(amount <= 0 ? "Suma nu este validă" : "Fonduri insuficiente");
        }
        Map<String, Object> payment = payment(customer, 3, amount, "Created");
        payment.put("withdrawCardNumber", form.get("cardNumber"));
        payment.put("beneficiarName", form.get("beneficiarName"));
        payment.put("codeFiscal", form.get("codeFiscal"));
        return new HashMap<>();
    }

    private Object transfer(Customer customer, Map<String, String> form) {
        double amount = amount(form);
        Customer receiver = null;
        try {
            receiver = byCode(Long.parseLong(form.get("toUserCode")));
        } catch (NumberFormatException e) {
            // an unknown code
        }
        if (receiver == null) {
            return error("Utilizator necunoscut");
        }
        if (amount <= 0 || amount > customer.saldo) {
            return error(amount <= 0 ? "Suma nu este validă" : "Fonduri insuficiente");
        }
        payment(customer, 2, amount, null).put("transferUserName", name(receiver));
        payment(receiver, 1, amount, null).put("transferUserName", name(customer));
        return new HashMap<>();
    }

    private String payPage(Map<String, String> form, boolean paid) {
        Customer customer = byId(form.get("id"));
        if (customer == null) {
            return "<html><body><p>Link de plată necunoscut</p></body></html>";
        }
        String message = "";
        if (paid) {
            double amount = amount(form);
            if (amount > 0) {
                payment(customer, 0, amount, null);
                message = "<p>Mulțumim! Bacșișul a fost plătit.</p>";
            } else {
                message = "<p>Suma nu este validă</p>";
            }
        }
        return "<html><body><h1>Bacșiș pentru " + name(customer).replace("<", "&lt;") + "</h1>" + message
                + "<form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"" + customer.id + "\">"
                + "<input name=\"amount\" type=\"number\" min=\"1\"><button>Plătește</button></form></body></html>";
    }

    /** Records a payment of the given PaymentType index and changes the balance by it. */
    private Map<String, Object> payment(Customer customer, int type, double amount, String status) {
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("paymentType", type);
        payment.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        payment.put("amount", amount);
        payment.put("status", status);
        payment.put("isReturn", false);
        customer.payments.add(payment);
        customer.saldo += type < 2 ? amount : -amount;
        log.println(PAYMENT_TYPES[type] + " of " + amount + " lei for customer " + customer.code);
        return payment;
    }

    private Sms checkedSms(JsonObject request, boolean register) {
        Sms sms = smsByGuid.get(text(request, "guid"));
        boolean valid = sms != null && !sms.used && sms.register == register && sms.code.equals(text(request, "otp"));
        return valid ? sms : null;
    }

    private Map<String, Object> customerResult(Customer customer) {
        Map<String, Object> client = new HashMap<>();
        client.put("code", customer.code);
        client.put("id", customer.id);
        client.put("firstName", customer.firstName);
        client.put("lastName", customer.lastName);
        client.put("email", customer.email);
        client.put("city", customer.city);
        client.put("company", customer.company);
        client.put("phone", customer.phone);
        Map<String, String> claims = new HashMap<>();
        claims.put("sub", customer.id);
        claims.put("email", customer.email);
        claims.put("name", name(customer));
        Map<String, Object> result = new HashMap<>();
        result.put("result", client);
        result.put("fb_token", Tokens.create(claims));
        return result;
    }

    private static Map<String, Object> error(String text) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", text);
        return result;
    }

    private Customer byId(String id) {
        return customers.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    private Customer byCode(long code) {
        return customers.stream().filter(c -> c.code == code).findFirst().orElse(null);
    }

    private Customer byPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return customers.stream().filter(c -> c.phone.replaceAll("\\D", "").equals(digits)).findFirst().orElse(null);
    }

    private Customer byEmail(String email) {
        return customers.stream().filter(c -> c.email != null && c.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private static String name(Customer customer) {
        return (customer.firstName + " " + customer.lastName).trim();
    }

    private static double amount(Map<String, String> form) {
        try {
            return Double.parseDouble(form.get("amount"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static Map<String, String> urlForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> form = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String part : text.split("--" + boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd > 0 && name > 0 && name < headersEnd) {
                String value = part.substring(headersEnd + 4);
                form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
