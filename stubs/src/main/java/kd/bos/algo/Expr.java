// Stand-in: expression parser and evaluator of the DataSet, part of the platform stand-in.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Reads field names (dots allowed), numbers, 'strings', null, true/false, + - * /, comparisons
 * (= == != <> > >= < <=; "!= null" and "<> null" mean is not null, "= null" is null), is [not] null,
 * [not] in (...), [not] like, and/or/not in any case, parentheses and "as alias". Null behaves as
 * in SQL: arithmetic and comparisons with null give null, and a filter keeps only true rows.
 */
public final class Expr {
    private record Node(Function<Row, Object> f, Function<RowMeta, DataType> t, String field) {
    }

    private static final Node NULL = new Node(r -> null, m -> DataType.AnyType, null);
    private static final Set<String> COMPARE = Set.of("=", "==", "!=", "<>", ">", ">=", "<", "<=");
    private static final Map<String, Pattern> LIKE = new ConcurrentHashMap<>();

    private final String text;
    private final Node node;
    private final String alias;

    private Expr(String text, Node node, String alias) {
        this.text = text;
        this.node = node;
        this.alias = alias;
    }

    /** One expression, optionally followed by "as alias". */
    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Node n = p.or();
        String alias = p.keyword("as") ? p.ident() : null;
        p.end();
        return new Expr(text.trim(), n, alias);
    }

    /** A reference to a field by its exact name, whatever characters the name holds. */
    public static Expr field(String name) {
        return new Expr(name, fieldNode(name), null);
    }

    /** Comma-separated expressions (a select list). */
    public static List<Expr> parseList(String text) {
        List<Expr> out = new ArrayList<>();
        for (String item : split(text)) {
            out.add(parse(item));
        }
        return out;
    }

    /** Splits at the commas outside parentheses and quotes; blank items are dropped. */
    public static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && c == ',' && depth == 0) {
                out.add(text.substring(start, i));
                start = i + 1;
            }
        }
        out.add(text.substring(start));
        out.removeIf(String::isBlank);
        return out;
    }

    public Object eval(Row row) {
        return node.f.apply(row);
    }

    /** True only when the expression is true (null and false are both "no"). */
    public boolean test(Row row) {
        return Boolean.TRUE.equals(eval(row));
    }

    public DataType type(RowMeta meta) {
        return node.t.apply(meta);
    }

    /** The alias, else the field name for a plain field, else the expression text. */
    public String name() {
        return alias != null ? alias : node.field != null ? node.field : text;
    }

    /** Orders two non-null values (numbers by value, dates by time, booleans, text); null if either is null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DataType.toBool(a), DataType.toBool(b));
        }
        if (a instanceof Number && b instanceof Number) {
            return DataType.toDecimal(a).compareTo(DataType.toDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(DataType.toDate(a).getTime(), DataType.toDate(b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return DataType.toDecimal(a).compareTo(DataType.toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A value fit for equality in keys: numbers by value, dates by time. */
    public static Object norm(Object v) {
        if (v instanceof Number) {
            return DataType.toDecimal(v).stripTrailingZeros();
        }
        return v instanceof Date ? DataType.toDate(v) : v;
    }

    private static Node fieldNode(String name) {
        return new Node(r -> r.get(name), m -> m.getField(name).getDataType(), name);
    }

    private static Node bool(Function<Row, Object> f) {
        return new Node(f, m -> DataType.BooleanType, null);
    }

    private static Boolean truth(Object v) {
        return v == null ? null : DataType.toBool(v);
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return a.toString() + b;
        }
        BigDecimal x = DataType.toDecimal(a);
        BigDecimal y = DataType.toDecimal(b);
        switch (op) {
            case '+':
                x = x.add(y);
                break;
            case '-':
                x = x.subtract(y);
                break;
            case '*':
                x = x.multiply(y);
                break;
            default:
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
        }
        boolean integral = (a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long);
        return integral ? (Object) x.longValue() : x;
    }

    private static DataType arithType(char op, DataType a, DataType b) {
        if (op == '+' && (a == DataType.StringType || b == DataType.StringType)) {
            return DataType.StringType;
        }
        return op != '/' && a.isIntegral() && b.isIntegral() ? DataType.LongType : DataType.BigDecimalType;
    }

    private static Pattern likePattern(String like) {
        return LIKE.computeIfAbsent(like, k -> {
            StringBuilder re = new StringBuilder();
            for (char c : k.toCharArray()) {
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(re.toString(), Pattern.DOTALL);
        });
    }

    private static final class Parser {
        private final String s;
        private int pos;
        private String tok;
        private char kind; // i identifier, n number, s string, o operator, e end

        Parser(String s) {
            this.s = s;
            next();
        }

        private void next() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            if (pos >= s.length()) {
                kind = 'e';
                tok = "";
                return;
            }
            int start = pos;
            char c = s.charAt(pos);
            if (Character.isLetter(c) || c == '_') {
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) {
                    pos++;
                }
                kind = 'i';
                tok = s.substring(start, pos);
            } else if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                kind = 'n';
                tok = s.substring(start, pos);
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= s.length()) {
                        throw error("unterminated string");
                    }
                    char d = s.charAt(pos++);
                    if (d == c) {
                        if (pos < s.length() && s.charAt(pos) == c) {
                            b.append(c);
                            pos++;
                            continue;
                        }
                        break;
                    }
                    b.append(d);
                }
                kind = 's';
                tok = b.toString();
            } else {
                String two = pos + 1 < s.length() ? s.substring(pos, pos + 2) : "";
                tok = Arrays.asList("<=", ">=", "<>", "!=", "==").contains(two) ? two : String.valueOf(c);
                pos += tok.length();
                kind = 'o';
            }
        }

        boolean keyword(String k) {
            if (kind == 'i' && tok.equalsIgnoreCase(k)) {
                next();
                return true;
            }
            return false;
        }

        private boolean op(String o) {
            if (kind == 'o' && tok.equals(o)) {
                next();
                return true;
            }
            return false;
        }

        private void expect(String o) {
            if (!op(o)) {
                throw error("'" + o + "' expected");
            }
        }

        String ident() {
            if (kind != 'i') {
                throw error("name expected");
            }
            String t = tok;
            next();
            return t;
        }

        void end() {
            if (kind != 'e') {
                throw error("unexpected '" + tok + "'");
            }
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " at " + pos + " in expression: " + s);
        }

        Node or() {
            Node l = and();
            while (keyword("or")) {
                Node a = l;
                Node b = and();
                l = bool(r -> {
                    Boolean x = truth(a.f.apply(r));
                    Boolean y = truth(b.f.apply(r));
                    return Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
                });
            }
            return l;
        }

        private Node and() {
            Node l = not();
            while (keyword("and")) {
                Node a = l;
                Node b = not();
                l = bool(r -> {
                    Boolean x = truth(a.f.apply(r));
                    Boolean y = truth(b.f.apply(r));
                    return Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
                });
            }
            return l;
        }

        private Node not() {
            if (keyword("not")) {
                Node a = not();
                return bool(r -> {
                    Boolean x = truth(a.f.apply(r));
                    return x == null ? null : !x;
                });
            }
            return cmp();
        }

        private Node cmp() {
            Node l = add();
            if (kind == 'o' && COMPARE.contains(tok)) {
                String o = tok;
                next();
                Node rt = add();
                if (l == NULL || rt == NULL) {
                    Node x = l == NULL ? rt : l;
                    boolean eq = o.startsWith("=");
                    boolean ne = o.equals("!=") || o.equals("<>");
                    return bool(r -> eq || ne ? (Object) ((x.f.apply(r) == null) == eq) : null);
                }
                return bool(r -> {
                    Integer c = compare(l.f.apply(r), rt.f.apply(r));
                    if (c == null) {
                        return null;
                    }
                    switch (o) {
                        case "=":
                        case "==":
                            return c == 0;
                        case "!=":
                        case "<>":
                            return c != 0;
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        case "<":
                            return c < 0;
                        default:
                            return c <= 0;
                    }
                });
            }
            if (keyword("is")) {
                boolean negate = keyword("not");
                if (!keyword("null")) {
                    throw error("null expected");
                }
                return bool(r -> (l.f.apply(r) == null) != negate);
            }
            boolean negate = keyword("not");
            if (keyword("in")) {
                expect("(");
                List<Node> items = new ArrayList<>();
                if (!op(")")) {
                    do {
                        items.add(add());
                    } while (op(","));
                    expect(")");
                }
                return bool(r -> {
                    Object v = l.f.apply(r);
                    if (v == null) {
                        return null;
                    }
                    boolean hit = false;
                    for (Node item : items) {
                        Integer c = compare(v, item.f.apply(r));
                        hit |= c != null && c == 0;
                    }
                    return hit != negate;
                });
            }
            if (keyword("like")) {
                Node p = add();
                return bool(r -> {
                    Object v = l.f.apply(r);
                    Object pat = p.f.apply(r);
                    if (v == null || pat == null) {
                        return null;
                    }
                    return likePattern(pat.toString()).matcher(v.toString()).matches() != negate;
                });
            }
            if (negate) {
                throw error("in or like expected after not");
            }
            return l;
        }

        private Node add() {
            Node l = mul();
            while (kind == 'o' && (tok.equals("+") || tok.equals("-"))) {
                l = arithNode(tok.charAt(0), l);
            }
            return l;
        }

        private Node mul() {
            Node l = unary();
            while (kind == 'o' && (tok.equals("*") || tok.equals("/"))) {
                l = arithNode(tok.charAt(0), l);
            }
            return l;
        }

        private Node arithNode(char op, Node a) {
            next();
            Node b = op == '+' || op == '-' ? mul() : unary();
            return new Node(r -> arith(op, a.f.apply(r), b.f.apply(r)), m -> arithType(op, a.t.apply(m), b.t.apply(m)), null);
        }

        private Node unary() {
            if (op("-")) {
                Node a = unary();
                return new Node(r -> arith('-', 0L, a.f.apply(r)), m -> arithType('-', DataType.LongType, a.t.apply(m)), null);
            }
            return primary();
        }

        private Node primary() {
            if (op("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            if (kind == 'n') {
                String t = tok;
                next();
                Object v;
                if (t.contains(".")) {
                    v = new BigDecimal(t);
                } else {
                    long x = Long.parseLong(t);
                    v = x == (int) x ? (Object) (int) x : x;
                }
                DataType type = v instanceof BigDecimal ? DataType.BigDecimalType : v instanceof Integer ? DataType.IntegerType : DataType.LongType;
                return new Node(r -> v, m -> type, null);
            }
            if (kind == 's') {
                String t = tok;
                next();
                return new Node(r -> t, m -> DataType.StringType, null);
            }
            if (keyword("null")) {
                return NULL;
            }
            if (kind == 'i' && (tok.equalsIgnoreCase("true") || tok.equalsIgnoreCase("false"))) {
                boolean v = tok.equalsIgnoreCase("true");
                next();
                return new Node(r -> v, m -> DataType.BooleanType, null);
            }
            return fieldNode(ident());
        }
    }
}
