/*
 * Stand-in for the maker's Arbori engine: a small query language over parse trees.
 *   name: condition & condition ... ;   with conditions [x) symbol (x carries the symbol),
 *        x < y (x is a proper ancestor of y), x = y^ (x is y's parent), :flag (getBoolBindVar),
 *        or the name of an earlier rule (its tuples, joined on shared variables);
 *   name -> { javascript }   runs once per tuple of rule name, each variable bound to its node,
 *        struct and target bound too (Nashorn);
 *   connect "file"           names the document a program is meant for; evaluation skips it.
 */
package oracle.dbtools.arbori;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;

public class Program {
    private static Earley arboriParser;

    public static synchronized Earley getArboriParser() {
        if (arboriParser == null)
            arboriParser = Earley.fromResource(Program.class, "arbori.grammar");
        return arboriParser;
    }

    /** a rule's condition: kind is one of [ < ^ : or r (a rule reference) */
    private static class Condition {
        char kind;
        String a, b;

        Condition(char kind, String a, String b) {
            this.kind = kind;
            this.a = a;
            this.b = b;
        }
    }

    /** a rule (conditions set) or a callback (script set) */
    private static class Statement {
        String name;
        List<Condition> conditions;
        List<String> variables = new ArrayList<>();
        String script;
    }

    protected Earley earley;
    protected Object struct;
    private final List<Statement> statements = new ArrayList<>();
    private ScriptEngine engine;

    public Program(Earley earley, Object struct) {
        this.earley = earley;
        this.struct = struct;
    }

    /** value of a :flag condition */
    public Boolean getBoolBindVar(String name) {
        return false;
    }

    public void compile(String text, Object notUsed, boolean notUsed2) {
        statements.clear();
        List<LexerToken> src = LexerToken.parse(text);
        Parsed parsed;
        try {
            parsed = new Parsed(text, src, getArboriParser(), "program");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (parsed.getSyntaxError() != null)
            throw new AssertionError(parsed.getSyntaxError().getDetailedMessage());
        compile(parsed.getRoot(), text, src);
    }

    private void compile(ParseNode node, String text, List<LexerToken> src) {
        if (node.contains("rule")) {
            Statement rule = new Statement();
            rule.name = src.get(node.from).content;
            rule.conditions = new ArrayList<>();
            for (int i = node.from + 2; i < node.to - 1; i++) {
                int end = i;
                while (end < node.to - 1 && !"&".equals(src.get(end).content))
                    end++;
                rule.conditions.add(condition(src.subList(i, end), rule));
                i = end;
            }
            statements.add(rule);
        } else if (node.contains("callback")) {
            Statement callback = new Statement();
            callback.name = src.get(node.from).content;
            callback.script = text.substring(src.get(node.from + 2).end, src.get(node.to - 1).begin);
            statements.add(callback);
        } else
            for (ParseNode child : node.children())
                compile(child, text, src);
    }

    private Condition condition(List<LexerToken> t, Statement rule) {
        Condition ret;
        if ("[".equals(t.get(0).content))
            ret = new Condition('[', t.get(1).content, t.get(3).type == Token.QUOTED_STRING ? t.get(3).content.toUpperCase() : t.get(3).content);
        else if (":".equals(t.get(0).content))
            return new Condition(':', t.get(1).content, null);
        else if (t.size() == 1) {
            Statement referenced = rule(t.get(0).content);
            if (referenced == null)
                throw new AssertionError("Unknown rule " + t.get(0).content);
            for (String v : referenced.variables)
                if (!rule.variables.contains(v))
                    rule.variables.add(v);
            return new Condition('r', t.get(0).content, null);
        } else
            ret = new Condition("<".equals(t.get(1).content) ? '<' : '^', t.get(0).content, t.get(2).content);
        for (String v : new String[] { ret.a, ret.kind == '[' ? null : ret.b })
            if (v != null && !rule.variables.contains(v))
                rule.variables.add(v);
        return ret;
    }

    private Statement rule(String name) {
        for (Statement s : statements)
            if (s.conditions != null && s.name.equals(name))
                return s;
        return null;
    }

    /** evaluates every rule over the target's tree and runs the callbacks */
    public Map<String, MaterializedPredicate> eval(Parsed target, Object struct) {
        Map<String, MaterializedPredicate> ret = new LinkedHashMap<>();
        List<ParseNode> nodes = new ArrayList<>();
        if (target != null && target.getRoot() != null)
            collect(target.getRoot(), nodes);
        ScriptContext context = null;
        for (Statement s : statements) {
            if (s.conditions != null) {
                ret.put(s.name, evalRule(s, nodes, ret));
                continue;
            }
            MaterializedPredicate p = ret.get(s.name);
            if (p == null || p.tuples.isEmpty())
                continue;
            try {
                if (context == null) {
                    if (engine == null)
                        engine = new NashornScriptEngineFactory().getScriptEngine();
                    context = new SimpleScriptContext();
                    context.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);
                }
                String fn = "function(" + String.join(",", p.attributes) + (p.attributes.isEmpty() ? "" : ",") + "struct,target) {"
                        + s.script + "\n}";
                ScriptObjectMirror f = (ScriptObjectMirror) engine.eval("(" + fn + ")", context);
                for (Tuple t : p.tuples) {
                    List<Object> args = new ArrayList<>(t.values.values());
                    args.add(struct);
                    args.add(target);
                    f.call(null, args.toArray());
                }
            } catch (ScriptException e) {
                throw new AssertionError(s.name + ": " + e.getMessage(), e);
            }
        }
        return ret;
    }

    private static void collect(ParseNode node, List<ParseNode> nodes) {
        nodes.add(node);
        for (ParseNode child : node.children())
            collect(child, nodes);
    }

    private MaterializedPredicate evalRule(Statement rule, List<ParseNode> nodes, Map<String, MaterializedPredicate> done) {
        MaterializedPredicate ret = new MaterializedPredicate(rule.variables);
        List<Map<String, ParseNode>> bindings = new ArrayList<>();
        bindings.add(new LinkedHashMap<>());
        for (Condition c : rule.conditions) {
            if (c.kind == ':' && !Boolean.TRUE.equals(getBoolBindVar(c.a)))
                return ret;
            if (c.kind != 'r')
                continue;
            MaterializedPredicate p = done.get(c.a);
            List<Map<String, ParseNode>> joined = new ArrayList<>();
            for (Map<String, ParseNode> b : bindings)
                for (Tuple t : p.tuples) {
                    Map<String, ParseNode> merged = new LinkedHashMap<>(b);
                    boolean consistent = true;
                    for (Map.Entry<String, ParseNode> e : t.values.entrySet())
                        if (merged.containsKey(e.getKey()) && merged.get(e.getKey()) != e.getValue())
                            consistent = false;
                        else
                            merged.put(e.getKey(), e.getValue());
                    if (consistent)
                        joined.add(merged);
                }
            bindings = joined;
        }
        for (String v : rule.variables) {
            List<ParseNode> candidates = new ArrayList<>();
            for (ParseNode n : nodes)
                if (holdsFor(rule, v, n))
                    candidates.add(n);
            List<Map<String, ParseNode>> next = new ArrayList<>();
            for (Map<String, ParseNode> b : bindings) {
                if (b.containsKey(v)) {
                    next.add(b);
                    continue;
                }
                for (ParseNode n : candidates) {
                    b.put(v, n);
                    if (holds(rule, b))
                        next.add(new LinkedHashMap<>(b));
                    b.remove(v);
                }
            }
            bindings = next;
        }
        for (Map<String, ParseNode> b : bindings) {
            Map<String, ParseNode> ordered = new LinkedHashMap<>();
            for (String v : rule.variables)
                ordered.put(v, b.get(v));
            ret.tuples.add(new Tuple(ordered));
        }
        return ret;
    }

    /** the symbol conditions on v */
    private static boolean holdsFor(Statement rule, String v, ParseNode n) {
        for (Condition c : rule.conditions)
            if (c.kind == '[' && c.a.equals(v) && !n.contains(c.b))
                return false;
        return true;
    }

    /** the ancestor and parent conditions whose variables are bound */
    private static boolean holds(Statement rule, Map<String, ParseNode> b) {
        for (Condition c : rule.conditions) {
            ParseNode x = b.get(c.a), y = c.b == null ? null : b.get(c.b);
            if (x == null || y == null)
                continue;
            if (c.kind == '^' && y.parent() != x)
                return false;
            if (c.kind == '<') {
                ParseNode p = y.parent();
                while (p != null && p != x)
                    p = p.parent();
                if (p == null)
                    return false;
            }
        }
        return true;
    }
}
