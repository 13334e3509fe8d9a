/*
 * Parses a Jython script and walks its syntax tree with a visitor, keeping for each scope a State
 * that maps names to the assignments that may reach the current point, where a null state marks a
 * dead path. Statement visitors copy, split and merge these states for branches, loops, try blocks
 * and jumps. Expression visitors return Value records with a kind, Java type, length and candidate
 * Java methods, checked against what each kind allows. Name reads resolve through enclosing scopes
 * and then fall back on a ScriptEnvironment snapshot, Jython builtins and extra known names. After
 * the walk, assignments never read are reported, and getInferredType reuses the same walk to
 * evaluate one expression quietly at a script position.
 */
package org.sybevia.jythonsupport;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.das2.qds.QDataSet;
import org.python.core.PyJavaClass;
import org.python.core.PyJavaInstance;
import org.python.core.PyMethod;
import org.python.core.PyNone;
import org.python.core.PyObject;
import org.python.core.PyReflectedFunction;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.parser;
import org.python.parser.SimpleNode;
import org.python.parser.ast.*;
import org.python.util.InteractiveInterpreter;

/**
 * Static analysis of Jython scripts: names read before they are assigned, assignments that are
 * never read, misuse of values, and checks of calls and attributes against the Java types that
 * the script's environment provides.
 */
public class StaticCodeAnalysis extends VisitorBase {

    /** The application's own scripts, or scripts that produce a data set. */
    public enum ScriptContext { APPLICATION, DATA_SOURCE }

    /** One finding: the node it concerns and a readable message. */
    public static class Finding {
        /**
         * The Name nodes that undefined-name findings point at are first passed through fix, so
         * their columns name the identifier itself.
         */
        public final SimpleNode node;
        public final String message;

        Finding(SimpleNode node, String message) {
            this.node = node;
            this.message = message;
        }

        @Override
        public String toString() {
            // Renders as line, column and message, for example "3:5 x is assigned but never read".
            return node.beginLine + ":" + node.beginColumn + " " + message;
        }
    }

    /** The findings of one analysis, by kind. */
    public static class AnalysisResult {
        /**
         * Undefined and possibly undefined reads keep the Name nodes themselves rather than
         * Findings; possiblyUndefined holds reads where some paths bind the name and others do
         * not.
         */
        public final List<Name> undefined = new ArrayList<>();
        public final List<Name> possiblyUndefined = new ArrayList<>();
        public final List<Finding> unused = new ArrayList<>();
        public final List<Finding> nonCallable = new ArrayList<>();
        public final List<Finding> invalidOperations = new ArrayList<>();
        public final List<Finding> discardedComparisons = new ArrayList<>();
        public final List<Finding> duplicateKeys = new ArrayList<>();
        public final List<Finding> unreachable = new ArrayList<>();
        public final List<Finding> argumentErrors = new ArrayList<>();
        public final List<Finding> unpackingErrors = new ArrayList<>();
        public final List<Finding> javaDiagnostics = new ArrayList<>();
        public final List<Finding> typeChanges = new ArrayList<>();
    }

    /**
     * The names that a script starts with: a snapshot of an interpreter's names, the public
     * methods of script context classes, and hints for what calls return.
     */
    public static class ScriptEnvironment {
        private final ScriptContext scriptContext;
        /**
         * Values converted by fromPython from the interpreter's locals; these win over exports.
         */
        private final Map<String, Value> names = new HashMap<>();
        /**
         * Overloads of each exported method name, gathered from every class added so far.
         */
        private final Map<String, List<Method>> exports = new HashMap<>();
        /**
         * Classes that a call of the name returns, which lookup applies on top of any other
         * binding.
         */
        private final Map<String, Class<?>> hints = new HashMap<>();

        ScriptEnvironment(ScriptContext scriptContext) {
            this.scriptContext = scriptContext;
        }

        public Set<String> getNames() {
            // A sorted union, so a name present in several maps appears once.
            Set<String> all = new TreeSet<>(names.keySet());
            all.addAll(exports.keySet());
            all.addAll(hints.keySet());
            return all;
        }

        public List<Method> getMethods(String name) {
            Value v = lookup(name);
            // Empty when the name is unknown or its value carries no Java methods, as for plain
            // Python functions.
            return v == null || v.methods == null ? Collections.<Method>emptyList() : v.methods;
        }

        /** Adds the public methods of the class as names, never over a name the interpreter binds. */
        public void addScriptContext(Class<?> c) {
            for (Method m : c.getMethods()) {
                // Object's methods and names starting with an underscore are skipped; a later
                // class adds its overloads after those of earlier ones.
                if (m.getDeclaringClass() != Object.class && !m.getName().startsWith("_") && !names.containsKey(m.getName())) {
                    exports.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
                }
            }
        }

        /** Makes a call of the name yield an instance of the class. */
        public void addReturnHint(String name, Class<?> c) {
            hints.put(name, c);
        }

        /**
         * Precedence: an interpreter name, else an export turned into a function value; a hint
         * then replaces the result with a new function value that keeps the methods and returns an
         * instance of the hint class.
         */
        private Value lookup(String name) {
            Value v = names.get(name);
            if (v == null && exports.containsKey(name)) {
                v = new Value(Kind.FUNCTION);
                v.methods = exports.get(name);
            }
            Class<?> hint = hints.get(name);
            if (hint == null) {
                return v;
            }
            // Even a name bound to a number becomes a function here when it has a hint, with no
            // methods, because a number's value carries none.
            Value h = new Value(Kind.FUNCTION);
            h.methods = v == null ? null : v.methods;
            h.returns = java(hint, false);
            return h;
        }
    }

    /** What a value is, with the operations it allows: i index, s item assignment, c call. */
    private enum Kind {
        /**
         * The allowed letters are tested by subscript ('i', 's') and visitCall ('c'): a number
         * allows none, so indexing or calling it is reported, while UNKNOWN allows all three so
         * unknown values raise no finding.
         */
        NUMBER("a number", ""), NONE("None", ""), STR("a string", "i"), TUPLE("a tuple", "i"), LIST("a list", "is"),
        DICT("a dict", "is"), FUNCTION("a function", "c"), CLASS("a class", "isc"), JAVA("a Java object", "isc"),
        UNKNOWN("unknown", "isc");

        final String text;
        final String allowed;

        Kind(String text, String allowed) {
            this.text = text;
            this.allowed = allowed;
        }
    }

    /** What is known of a value. */
    private static final class Value {
        final Kind kind;
        Class<?> type;          // the Java class of an instance, or the class itself for CLASS
        boolean exact;          // made by a constructor, so it is no subclass of type
        int length = -1;        // number of elements of a tuple or list
        FunctionDef def;        // the function that a def binds
        Value returns;          // what a call returns
        List<Method> methods;   // the Java methods that a call may run

        Value(Kind kind) {
            this.kind = kind;
        }

        boolean same(Value v) {
            // Compares every field but returns; methods compare as lists, so the same overloads in
            // another order differ.
            return kind == v.kind && type == v.type && exact == v.exact && length == v.length && def == v.def
                && (methods == null ? v.methods == null : methods.equals(v.methods));
        }
    }

    /** One assignment of a name. */
    private static final class Def {
        final String name;
        final SimpleNode node;
        final Scope scope;
        Value value;
        /**
         * report marks an assignment that may be flagged unused; used is set by any read it
         * reaches; killed is set once a later assignment of the name replaces it on some path.
         */
        boolean report, used, killed;

        Def(String name, SimpleNode node, Scope scope) {
            this.name = name;
            this.node = node;
            this.scope = scope;
        }
    }

    /** The assignments of each name that may reach a point; UNBOUND stands for a path with none. */
    private static final class State extends HashMap<String, Set<Def>> {
        /**
         * A shallow copy suffices, because Def sets are always replaced by put and never changed
         * in place, so a copied map keeps one branch's assignments out of another.
         */
        State(Map<String, Set<Def>> state) {
            super(state);
        }
    }

    /** The module, a function, a lambda or a class body. */
    private static final class Scope {
        final Scope parent;
        final boolean isClass;
        /**
         * locals are the names assigned in this scope, which decide where a read resolves; reads
         * are names read here; readFromInside are names that an inner scope resolved here.
         */
        final Set<String> locals = new HashSet<>(), globals = new HashSet<>(), reads = new HashSet<>(),
            readFromInside = new HashSet<>();
        final List<Value> returns = new ArrayList<>();
        /**
         * Every scope starts with an empty state, so each name is unbound until an assignment on
         * the path binds it.
         */
        State state = new State(Collections.<String, Set<Def>>emptyMap());
        /**
         * breaks and continues collect states for the innermost loop and stay null outside loops;
         * tryPoints collects the states at which a try body may raise.
         */
        List<State> breaks, continues, tryPoints;
        /**
         * Above zero inside a try body, where assignments are not reported unused.
         */
        int tryDepth;
        boolean yields;

        Scope(Scope parent, boolean isClass) {
            this.parent = parent;
            this.isClass = isClass;
        }
    }

    /**
     * Shared values for results that carry no detail.
     */
    private static final Value UNKNOWN = new Value(Kind.UNKNOWN), NONE = new Value(Kind.NONE);
    /**
     * A sentinel compared by identity; its empty name and null node are never reported because it
     * is never stored in defs.
     */
    private static final Def UNBOUND = new Def("", null, null);
    private static final Set<Def> UNBOUND_SET = Collections.singleton(UNBOUND);
    /** The key that a star import or execfile puts into a state: from there on any name may exist. */
    private static final String OPEN = "*";
    /**
     * Snapshots per context, replaced by describeEnvironment and read by getEnvironment, both
     * synchronized on the class.
     */
    private static final Map<ScriptContext, ScriptEnvironment> environments = new EnumMap<>(ScriptContext.class);

    private final String[] lines;
    private final String script;
    private final ScriptEnvironment environment;
    private final Set<String> knownNames;
    private final AnalysisResult result = new AnalysisResult();
    /**
     * Keyed by node and name, so walking the same node again, as a loop's two passes do, updates
     * one Def instead of adding another; insertion order keeps the unused findings in walk order.
     */
    private final Map<List<Object>, Def> defs = new LinkedHashMap<>();
    private Scope module, scope;
    /**
     * A counter, so nested quiet regions nest; reports are dropped while it is above zero.
     */
    private int quiet;
    /**
     * The expression that getInferredType evaluates, with the position before which its result is
     * taken.
     */
    private exprType query;
    private int queryLine, queryColumn;
    private Value queryResult;

    private StaticCodeAnalysis(String script, ScriptEnvironment environment, Set<String> knownNames) {
        this.script = script;
        // The limit of -1 keeps trailing empty lines, so the array index plus one matches the
        // parser's line numbers.
        this.lines = script.split("\n", -1);
        this.environment = environment;
        this.knownNames = knownNames;
    }

    public static AnalysisResult analyze(String script, Set<String> knownNames) {
        return analyze(script, null, knownNames);
    }

    /**
     * Analyzes the script.
     *
     * @param script the script's source
     * @param environment the names the script starts with, or null
     * @param knownNames further names that the application defines, taken as functions, or null
     * @return the findings
     */
    public static AnalysisResult analyze(String script, ScriptEnvironment environment, Set<String> knownNames) {
        // Each analysis gets its own instance, since scopes, defs and results live in instance
        // fields.
        return new StaticCodeAnalysis(script, environment, knownNames).run();
    }

    public static ScriptEnvironment describeEnvironment(InteractiveInterpreter interpreter) {
        return describeEnvironment(interpreter, ScriptContext.APPLICATION);
    }

    /** Takes a snapshot of the interpreter's names, which becomes the current environment of the context. */
    public static synchronized ScriptEnvironment describeEnvironment(InteractiveInterpreter interpreter, ScriptContext context) {
        ScriptEnvironment e = new ScriptEnvironment(context);
        PyObject locals = interpreter.getLocals();
        // The interpreter's locals are walked through their Python keys() list, each value turned
        // into a Value by fromPython.
        PyObject keys = locals.invoke("keys");
        for (int i = 0; i < keys.__len__(); i++) {
            PyObject key = keys.__getitem__(i);
            e.names.put(key.toString(), fromPython(locals.__finditem__(key)));
        }
        // The new snapshot replaces any earlier one for the context, so later getEnvironment calls
        // see it.
        environments.put(context, e);
        return e;
    }

    /** The environment last described for the application (true) or the data source context (false). */
    public static synchronized ScriptEnvironment getEnvironment(boolean launch) {
        ScriptContext context = launch ? ScriptContext.APPLICATION : ScriptContext.DATA_SOURCE;
        ScriptEnvironment e = environments.get(context);
        // The first request for a context describes a fresh interpreter and caches that snapshot.
        return e != null ? e : describeEnvironment(new InteractiveInterpreter(), context);
    }

    /**
     * The Java class of the expression at the point of the script, or null where it is not known;
     * void.class for a call of a void method.
     */
    public static Class<?> getInferredType(String script, String expression, int line, int column, ScriptEnvironment environment) {
        StaticCodeAnalysis a = new StaticCodeAnalysis(script, environment, null);
        // The expression is parsed on its own in eval mode; body is the expression node that
        // evalQuery later evaluates in the script's state.
        a.query = ((Expression) parse(expression, "eval")).body;
        a.queryLine = line;
        a.queryColumn = column;
        a.run();
        // The type is null where the value has no Java class, and void.class where java mapped a
        // void return to None.
        return a.queryResult.type;
    }

    /** The names that the script reads and never assigns, without the names given, and builtins only when asked. */
    public static Set<String> showReadButNotAssigned(String script, boolean includeBuiltins, Set<String> names) {
        // A deep walk of the whole module, so reads and assignments inside function bodies count
        // too; a name assigned anywhere is dropped, whatever its scope.
        Names n = new Names(true, parse(script, "exec"));
        Set<String> found = new TreeSet<>(n.loads);
        found.removeAll(n.stores);
        if (names != null) {
            found.removeAll(names);
        }
        if (!includeBuiltins) {
            // The String form of __finditem__ is given an interned key.
            found.removeIf(id -> PySystemState.builtins.__finditem__(id.intern()) != null);
        }
        return found;
    }

    private static SimpleNode parse(String code, String kind) {
        // Sets up Jython's system state before its parser runs.
        PySystemState.initialize();
        return (SimpleNode) parser.parse(code, kind);
    }

    private AnalysisResult run() {
        try {
            org.python.parser.ast.Module m = (org.python.parser.ast.Module) parse(script, "exec");
            scope = module = new Scope(null, false);
            // Module locals are the names assigned at module level outside function and class
            // bodies, plus every name declared global anywhere, so a function's global assignment
            // resolves to the module.
            module.locals.addAll(new Names(false, m.body).stores);
            module.locals.addAll(new Names(true, m).globals);
            block(m.body);
            // When no statement starts at or after the query position, the query is evaluated at
            // the end of the module; a module that ended on a dead path gives UNKNOWN.
            if (query != null && queryResult == null) {
                queryResult = module.state == null ? UNKNOWN : evalQuery();
            }
        } catch (RuntimeException ex) {
            // Runtime exceptions pass through unchanged; checked ones thrown by the visitor are
            // wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        boolean dataSource = environment != null && environment.scriptContext == ScriptContext.DATA_SOURCE;
        for (Def d : defs.values()) {
            // An assignment that a later one replaces before any read is unused, and so is one
            // whose name is read nowhere in its scope, nor by the functions inside it.
            boolean output = dataSource && d.scope == module && !d.killed && d.value.type != null
                && QDataSet.class.isAssignableFrom(d.value.type);
            // Reported only when flagged, never read, not output, not resolved here by an inner
            // scope, and either replaced before a read or its name is read nowhere in the scope:
            // in "x = 1; x = 2; print x" the first assignment is reported.
            if (d.report && !d.used && !output && !d.scope.readFromInside.contains(d.name)
                && (d.killed || !d.scope.reads.contains(d.name))) {
                // The cast holds because only store and visitAugAssign pass report as true, and
                // both pass Name nodes.
                result.unused.add(new Finding(fix((Name) d.node), d.name + " is assigned but never read"));
            }
        }
        return result;
    }

    private Value evalQuery() throws Exception {
        // Quiet, so reading the query's names adds no findings to the result.
        quiet++;
        try {
            return eval(query);
        } finally {
            quiet--;
        }
    }

    private void report(List<Finding> list, SimpleNode node, String message) {
        // Findings made during a loop's first pass or a query evaluation are dropped here.
        if (quiet == 0) {
            list.add(new Finding(node instanceof Name ? fix((Name) node) : node, message));
        }
    }

    /** The parser gives the last name of a bracketed list the column of the bracket: find the name itself. */
    private Name fix(Name n) {
        // An out-of-range line gives an empty string, which leaves the column unchanged.
        String line = n.beginLine > 0 && n.beginLine <= lines.length ? lines[n.beginLine - 1] : "";
        // Columns are one-based; when the name is not at the given column, the last occurrence at
        // or before it is taken: for "[a, b] = f()" with b placed at the closing bracket, column
        // 6, the search from index 5 finds b at index 4, column 5.
        if (!line.startsWith(n.id, n.beginColumn - 1)) {
            int i = line.lastIndexOf(n.id, n.beginColumn - 1);
            if (i >= 0) {
                n.beginColumn = i + 1;
            }
        }
        return n;
    }

    private static String name(exprType e) {
        // Messages name a bare name and call anything else "the expression".
        return e instanceof Name ? ((Name) e).id : "the expression";
    }

    private Value eval(SimpleNode e) throws Exception {
        // A missing expression, or a visitor that returns no Value such as a statement or an
        // unhandled node, yields UNKNOWN.
        Object v = e == null ? null : e.accept(this);
        return v instanceof Value ? (Value) v : UNKNOWN;
    }

    private void block(stmtType[] body) throws Exception {
        if (body == null) {
            return;
        }
        for (stmtType s : body) {
            // After a return, raise, break or continue the state is null; the first statement
            // after it is reported and the rest of the block skipped, so one finding per block.
            if (scope.state == null) {
                report(result.unreachable, s, "unreachable code");
                return;
            }
            // Outside quiet regions, the query is evaluated just before the first statement whose
            // earliest node lies at or after the query position, in the state of that point and
            // the scope then current: with the position 5:1, a statement at 4:9 runs first and one
            // at 5:1 triggers the query.
            if (query != null && queryResult == null && quiet == 0) {
                Names n = new Names(true, s);
                if (n.line > queryLine || n.line == queryLine && n.column >= queryColumn) {
                    queryResult = evalQuery();
                }
            }
            s.accept(this);
            // Inside a try body, the state after each statement is a further point where an
            // exception may leave.
            if (scope.tryPoints != null) {
                scope.tryPoints.add(scope.state);
            }
        }
    }

    /** The states merged, each name unbound where one of them lacks it; null states are dead paths. */
    private static State merge(Collection<State> states) {
        // A null state is a dead path and adds nothing; when every state is null the merge stays
        // null, so the code after is dead.
        State merged = null;
        for (State s : states) {
            if (s == null) {
                continue;
            }
            if (merged == null) {
                merged = new State(s);
                continue;
            }
            // A name that one state lacks counts as unbound there: merging {x: {d}} with {} gives
            // x {d, UNBOUND}, so a later read of x is possibly undefined.
            Set<String> keys = new HashSet<>(merged.keySet());
            keys.addAll(s.keySet());
            for (String k : keys) {
                Set<Def> union = new LinkedHashSet<>(merged.getOrDefault(k, UNBOUND_SET));
                union.addAll(s.getOrDefault(k, UNBOUND_SET));
                merged.put(k, union);
            }
        }
        return merged;
    }

    /** One value for several: kept where they agree, else only the kind, else unknown. */
    private static Value join(Collection<Value> values) {
        // For example, two lists of lengths 2 and 3 give a bare list with unknown length, a number
        // and a string give UNKNOWN, and no values give UNKNOWN.
        Value first = null;
        for (Value v : values) {
            if (first == null) {
                first = v;
            } else if (!v.same(first)) {
                return first.kind == v.kind ? new Value(v.kind) : UNKNOWN;
            }
        }
        return first == null ? UNKNOWN : first;
    }

    private Value read(Name n) {
        String id = n.id;
        // Each scope passed on the way out, and the one that finally resolves the name, records it
        // in readFromInside; the walk stops at a scope that assigns the name or at the module.
        scope.reads.add(id);
        Scope s = scope;
        while (s.parent != null && !s.locals.contains(id)) {
            s = s.parent;
            s.readFromInside.add(id);
        }
        // A star import or execfile in the resolving scope or the current one makes any name
        // possible, so the result is unknown and no undefined report is made.
        boolean open = s.state.containsKey(OPEN) || scope.state.containsKey(OPEN);
        List<Value> values = new ArrayList<>();
        boolean unbound = false;
        // Every assignment that may reach this read counts as used.
        for (Def d : s.state.getOrDefault(id, UNBOUND_SET)) {
            if (d == UNBOUND) {
                unbound = true;
            } else {
                d.used = true;
                values.add(d.value);
            }
        }
        if (unbound) {
            // A function's own name has no fallback; the module's names fall back on the
            // environment, and an enclosing scope's name may be assigned after the def.
            Value known = s.parent == null || !s.locals.contains(id) ? known(id) : null;
            if (known != null) {
                values.add(known);
            } else if (open || s != scope && s.locals.contains(id)) {
                values.add(UNKNOWN);
            } else if (values.isEmpty()) {
                if (quiet == 0) {
                    result.undefined.add(fix(n));
                }
                return UNKNOWN;
            } else if (quiet == 0) {
                result.possiblyUndefined.add(fix(n));
            }
        }
        return open ? UNKNOWN : join(values);
    }

    private Value known(String id) {
        // Order of fallbacks: the environment, then Jython builtins, then the extra known names as
        // functions; null when none knows the name.
        Value v = environment == null ? null : environment.lookup(id);
        if (v != null) {
            return v;
        }
        PyObject builtin = PySystemState.builtins.__finditem__(id.intern());
        if (builtin != null) {
            return fromPython(builtin);
        }
        return knownNames != null && knownNames.contains(id) ? new Value(Kind.FUNCTION) : null;
    }

    private void assign(String name, SimpleNode node, Value value, boolean report, exprType source) throws Exception {
        // The value is overwritten each time the node is walked again, so the last pass decides
        // it.
        Def d = defs.computeIfAbsent(Arrays.asList(node, name), k -> new Def(name, node, scope));
        d.value = value;
        // A global assignment leaves this scope's state untouched and its Def keeps report false,
        // so it is never reported unused.
        if (scope.globals.contains(name)) {
            return;
        }
        // Class bodies, try bodies and callers passing false produce assignments that are never
        // reported unused.
        d.report = report && !scope.isClass && scope.tryDepth == 0;
        scope.locals.add(name);
        Set<Def> old = scope.state.getOrDefault(name, UNBOUND_SET);
        // A type change is checked only for a real source, a new value with a Java type, and old
        // assignments on every path: "x = ArrayList()" then "x = String()" reports ArrayList to
        // String, while "x = f(x)" is skipped because its source reads x.
        if (quiet == 0 && source != null && value.type != null && !old.contains(UNBOUND)) {
            Class<?> before = join(old.stream().map(o -> o.value).collect(Collectors.toList())).type;
            if (before != null && before != value.type && !new Names(true, source).loads.contains(name)) {
                report(result.typeChanges, node, name + " changes type from " + before.getSimpleName() + " to "
                    + value.type.getSimpleName());
            }
        }
        // The new Def may itself be among the old ones when a loop walks the node again, and then
        // it is not marked killed.
        for (Def o : old) {
            o.killed |= o != d;
        }
        scope.state.put(name, Collections.singleton(d));
    }

    private void store(exprType t, Value v, exprType source, boolean report) throws Exception {
        if (t instanceof Name) {
            assign(((Name) t).id, t, v, report, source);
        } else if (t instanceof Tuple || t instanceof org.python.parser.ast.List) {
            exprType[] elts = t instanceof Tuple ? ((Tuple) t).elts : ((org.python.parser.ast.List) t).elts;
            // A known length that differs is reported: "a, b = 1, 2, 3" gives "2 names to unpack 3
            // values"; a length of -1 skips the check.
            if (v.length >= 0 && v.length != elts.length) {
                report(result.unpackingErrors, t, elts.length + " names to unpack " + v.length + " values");
            }
            for (exprType e : elts) {
                // Unpacked names get unknown values and are never reported unused.
                store(e, UNKNOWN, null, false);
            }
        } else if (t instanceof Subscript) {
            // Checks item assignment: after s = "ab", "s[0] = 'c'" reports that s is a string and
            // takes no item assignment.
            subscript((Subscript) t, 's', "takes no item assignment");
        } else if (t instanceof Attribute) {
            // Assigning an attribute only evaluates the object, so its reads and checks still
            // happen.
            eval(((Attribute) t).value);
        }
    }

    private Value subscript(Subscript n, char operation, String what) throws Exception {
        Value v = eval(n.value);
        if (v.kind.allowed.indexOf(operation) < 0) {
            report(result.invalidOperations, n, name(n.value) + " is " + v.kind.text + " and " + what);
        }
        eval(n.slice);
        // Indexing never yields a known value.
        return UNKNOWN;
    }

    /** The value of a Java method, field or nested class, reporting one that the type lacks. */
    private Value member(Attribute n, Value v) {
        Class<?> c = v.type;
        // Only Java instances and classes of known type are checked; dunder attributes are left
        // unknown.
        if (c == null || v.kind != Kind.JAVA && v.kind != Kind.CLASS || n.attr.startsWith("__")) {
            return UNKNOWN;
        }
        // Nested public classes are tried first, then methods, public fields and bean properties,
        // in that order.
        for (Class<?> inner : c.getClasses()) {
            if (inner.getSimpleName().equals(n.attr)) {
                Value nested = new Value(Kind.CLASS);
                nested.type = inner;
                return nested;
            }
        }
        List<Method> methods = methods(c, n.attr);
        if (!methods.isEmpty()) {
            Value f = new Value(Kind.FUNCTION);
            f.methods = methods;
            return f;
        }
        try {
            return java(c.getField(n.attr).getType(), false);
        } catch (NoSuchFieldException ex) {
            // perhaps a bean property
        }
        // For "size" this tries getSize, isSize and setSize; any match leaves the value unknown.
        String bean = Character.toUpperCase(n.attr.charAt(0)) + n.attr.substring(1);
        for (String prefix : new String[] { "get", "is", "set" }) {
            if (!methods(c, prefix + bean).isEmpty()) {
                return UNKNOWN;
            }
        }
        // A method's declared class may stand for any subclass, which may have the member.
        if (v.kind == Kind.CLASS || v.exact || c.isInterface() || Modifier.isFinal(c.getModifiers())) {
            report(result.javaDiagnostics, n, c.getSimpleName() + " has no attribute " + n.attr);
        }
        return UNKNOWN;
    }

    private static List<Method> methods(Class<?> c, String name) {
        // getMethods of an interface omits Object's methods, so they are added and calls such as
        // toString resolve on interface-typed values.
        Stream<Method> all = Arrays.stream(c.getMethods());
        if (c.isInterface()) {
            all = Stream.concat(all, Arrays.stream(Object.class.getMethods()));
        }
        return all.filter(m -> m.getName().equals(name)).collect(Collectors.toList());
    }

    private static boolean numeric(Class<?> c) {
        // Primitives other than void count, so boolean and char are numeric here too.
        return c.isPrimitive() && c != void.class || Number.class.isAssignableFrom(c);
    }

    private static boolean fits(Class<?> p, Value v) {
        // A known type fits when assignable or when both sides are numeric; otherwise the kind
        // decides: a plain number fits any numeric parameter, a string fits String, its supertypes
        // and char, None fits any reference, and anything else fits.
        if (v.type != null && v.type != void.class) {
            return p.isAssignableFrom(v.type) || numeric(p) && numeric(v.type);
        }
        switch (v.kind) {
            case NUMBER:
                return numeric(p);
            case STR:
                return p.isAssignableFrom(String.class) || p == char.class;
            case NONE:
                return !p.isPrimitive();
            default:
                return true;
        }
    }

    private static Value java(Class<?> c, boolean exact) {
        // The type is kept for every kind, so a void return becomes None with void.class as its
        // type.
        Value v = new Value(c == void.class ? Kind.NONE : c == String.class || c == char.class ? Kind.STR
            : numeric(c) ? Kind.NUMBER : Kind.JAVA);
        v.type = c;
        v.exact = exact;
        return v;
    }

    private static Value classValue(String qualified) {
        try {
            Value v = new Value(Kind.CLASS);
            // Loads without initializing the class; a missing class or linkage error gives
            // UNKNOWN, as for a Python module name.
            v.type = Class.forName(qualified, false, StaticCodeAnalysis.class.getClassLoader());
            return v;
        } catch (ClassNotFoundException | LinkageError ex) {
            return UNKNOWN;
        }
    }

    private static Value fromPython(PyObject o) {
        if (o instanceof PyNone) {
            return NONE;
        } else if (o instanceof PyJavaClass) {
            Value v = new Value(Kind.CLASS);
            v.type = (Class<?>) o.__tojava__(Class.class);
            return v;
        } else if (o instanceof PyJavaInstance) {
            // An instance from the interpreter has its runtime class, so it is exact.
            return java(o.__tojava__(Object.class).getClass(), true);
        } else if (o instanceof PyMethod && ((PyMethod) o).im_func instanceof PyReflectedFunction
            && ((PyMethod) o).im_self instanceof PyJavaInstance) {
            // a bound Java method keeps the Java methods of its name
            PyMethod m = (PyMethod) o;
            Value v = new Value(Kind.FUNCTION);
            // A bound Java method keeps every public method of the receiver's runtime class with
            // that name, as overloads.
            v.methods = methods(m.im_self.__tojava__(Object.class).getClass(), ((PyReflectedFunction) m.im_func).__name__);
            return v;
        } else if (o instanceof PyString) {
            return new Value(Kind.STR);
        } else if (o.isNumberType()) {
            return new Value(Kind.NUMBER);
        }
        // Other callables become functions without Java methods; anything else is unknown.
        return o.isCallable() ? new Value(Kind.FUNCTION) : UNKNOWN;
    }

    /** Analyzes a function, lambda or class body in a scope of its own, giving what calling it returns. */
    private Value function(argumentsType args, stmtType[] body, exprType expression, boolean isClass) throws Exception {
        if (args != null) {
            // Defaults are evaluated in the enclosing scope before the new scope starts.
            for (exprType d : args.defaults) {
                eval(d);
            }
        }
        // A shallow walk of the body, or of the lambda's expression, finds the names this scope
        // assigns, leaving nested bodies to their own scopes.
        Names names = new Names(false, body != null ? body : new SimpleNode[] { expression });
        Scope outer = scope;
        scope = new Scope(outer, isClass);
        scope.globals.addAll(names.globals);
        scope.locals.addAll(names.stores);
        scope.locals.removeAll(names.globals);
        try {
            if (args != null) {
                for (exprType a : args.args) {
                    // Parameters get unknown values and are never reported unused.
                    store(a, UNKNOWN, null, false);
                }
                if (args.vararg != null) {
                    assign(args.vararg, args, new Value(Kind.TUPLE), false, null);
                }
                if (args.kwarg != null) {
                    assign(args.kwarg, args, new Value(Kind.DICT), false, null);
                }
            }
            if (expression != null) {
                // A lambda returns its expression's value.
                return eval(expression);
            }
            block(body);
            // Falling off the end returns None: for "def f(): if c: return 1", the returns are a
            // number and None, whose join is UNKNOWN.
            if (scope.state != null) {
                scope.returns.add(NONE);
            }
            // A generator's call result is unknown, whatever it returns.
            return scope.yields ? UNKNOWN : join(scope.returns);
        } finally {
            // The enclosing scope is restored even when the walk throws.
            scope = outer;
        }
    }

    private void checkArguments(Call c, argumentsType a) {
        // Calls with *args or **kwargs are not checked, since their argument count is unknown.
        if (c.starargs != null || c.kwargs != null) {
            return;
        }
        List<String> params = new ArrayList<>();
        for (exprType e : a.args) {
            // Tuple parameters have no single name and are kept as null so positions still line
            // up.
            params.add(e instanceof Name ? ((Name) e).id : null);
        }
        // The positional arguments fill the first parameters by position: for def f(a, b, c=1),
        // f(1, c=2) fills a, then c, and reports missing argument b.
        Set<String> given = new HashSet<>(params.subList(0, Math.min(params.size(), c.args.length)));
        if (c.args.length > params.size() && a.vararg == null) {
            // f(1, 2, 3, 4) against the same def reports "4 arguments given, at most 3 taken".
            report(result.argumentErrors, c, c.args.length + " arguments given, at most " + params.size() + " taken");
        }
        for (keywordType k : c.keywords) {
            if (!params.contains(k.arg)) {
                if (a.kwarg == null) {
                    report(result.argumentErrors, c, "unknown keyword " + k.arg);
                }
            } else if (!given.add(k.arg)) {
                // f(1, a=2) reports "argument a given twice".
                report(result.argumentErrors, c, "argument " + k.arg + " given twice");
            }
        }
        // Only parameters without defaults can be missing; defaults fill the last parameters.
        for (String p : params.subList(0, params.size() - a.defaults.length)) {
            if (p != null && !given.contains(p)) {
                report(result.argumentErrors, c, "missing argument " + p);
            }
        }
    }

    private void loop(exprType test, exprType target, stmtType[] body, stmtType[] orelse) throws Exception {
        // The body runs zero or more times: a quiet first pass lets the second see the values
        // that one iteration hands to the next.
        List<State> breaks = scope.breaks, continues = scope.continues;
        State head = scope.state;
        quiet++;
        // For "for i in r: if i: print last; last = i", the quiet first pass finds last undefined
        // silently; its end state makes last possibly bound at the head, so the second pass
        // reports possibly undefined instead.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                quiet--;
            }
            scope.breaks = new ArrayList<>();
            scope.continues = new ArrayList<>();
            scope.state = new State(head);
            // The while test is evaluated in the state at the head of each pass.
            eval(test);
            if (target != null) {
                // The loop variable is reported when never read.
                store(target, UNKNOWN, null, true);
            }
            block(body);
            scope.continues.add(scope.state);
            // The state before the loop joins the head, since the body may run zero times.
            scope.continues.add(head);
            head = merge(scope.continues);
        }
        // The loop exits normally from the head state, where the else part runs.
        scope.state = head;
        block(orelse);
        // Breaks skip the else part and join after it.
        scope.breaks.add(scope.state);
        scope.state = merge(scope.breaks);
        scope.breaks = breaks;
        scope.continues = continues;
    }

    /** Runs a try body, giving the states at which an exception may leave it. */
    private List<State> tryBody(stmtType[] body) throws Exception {
        // The points start with the state before the body, and block adds the state after each
        // statement.
        List<State> outer = scope.tryPoints, points = new ArrayList<>();
        points.add(scope.state);
        scope.tryPoints = points;
        scope.tryDepth++;
        block(body);
        scope.tryDepth--;
        scope.tryPoints = outer;
        // A nested try hands its points on, since an exception not caught inside may reach the
        // outer handlers.
        if (outer != null) {
            outer.addAll(points);
        }
        return points;
    }

    @Override
    protected Object unhandled_node(SimpleNode node) {
        // Nodes without their own visit method yield null, which eval turns into UNKNOWN.
        return null;
    }

    @Override
    public void traverse(SimpleNode node) throws Exception {
        // Children are visited by this same visitor.
        node.traverse(this);
    }

    @Override
    public Object visitExpr(Expr n) throws Exception {
        // A comparison used as a statement, such as "x == 1", is reported because its result is
        // lost.
        if (n.value instanceof Compare) {
            report(result.discardedComparisons, n.value, "the result of the comparison is discarded");
        }
        return eval(n.value);
    }

    @Override
    public Object visitAssign(Assign n) throws Exception {
        // The value is evaluated once and shared by chained targets, as in "a = b = []".
        Value v = eval(n.value);
        for (exprType t : n.targets) {
            store(t, v, n.value, true);
        }
        return null;
    }

    @Override
    public Object visitAugAssign(AugAssign n) throws Exception {
        // The value is evaluated before the target is read, so an unbound target is reported as
        // undefined; the new value is unknown and no type change is checked.
        eval(n.value);
        if (n.target instanceof Name) {
            read((Name) n.target);
            assign(((Name) n.target).id, n.target, UNKNOWN, true, null);
        } else {
            // An attribute or item target is only evaluated, which applies its index checks.
            eval(n.target);
        }
        return null;
    }

    @Override
    public Object visitFor(For n) throws Exception {
        // The iterable is evaluated once, outside the loop's passes.
        eval(n.iter);
        loop(null, n.target, n.body, n.orelse);
        return null;
    }

    @Override
    public Object visitWhile(While n) throws Exception {
        loop(n.test, null, n.body, n.orelse);
        return null;
    }

    @Override
    public Object visitIf(If n) throws Exception {
        eval(n.test);
        // Both branches start from copies of the state before the if and are merged; a branch
        // ending dead drops out, so after "if c: x = 1 else: raise E" x is bound.
        State before = scope.state;
        scope.state = new State(before);
        block(n.body);
        State then = scope.state;
        scope.state = new State(before);
        block(n.orelse);
        scope.state = merge(Arrays.asList(then, scope.state));
        return null;
    }

    @Override
    public Object visitTryExcept(TryExcept n) throws Exception {
        List<State> points = tryBody(n.body), ends = new ArrayList<>();
        State normal = scope.state;
        for (excepthandlerType h : n.handlers) {
            // Each handler starts from the merge of every point where the try body may have
            // raised.
            scope.state = merge(points);
            eval(h.type);
            if (h.name != null) {
                // The name of "except E, e" is a new assignment, reported if never read.
                store(h.name, UNKNOWN, null, true);
            }
            block(h.body);
            ends.add(scope.state);
        }
        // The else part runs from the body's normal end, and the handlers' ends merge with it.
        scope.state = normal;
        block(n.orelse);
        ends.add(scope.state);
        scope.state = merge(ends);
        return null;
    }

    @Override
    public Object visitTryFinally(TryFinally n) throws Exception {
        List<State> points = tryBody(n.body);
        State normal = scope.state;
        // The finally part runs from the merge of the points where the body may have left.
        scope.state = merge(points);
        block(n.finalbody);
        // If the body could not end normally, the code after the finally stays dead.
        if (normal == null) {
            scope.state = null;
        }
        return null;
    }

    @Override
    public Object visitReturn(Return n) throws Exception {
        // The value joins the scope's returns, and the code after it is dead.
        scope.returns.add(n.value == null ? NONE : eval(n.value));
        scope.state = null;
        return null;
    }

    @Override
    public Object visitBreak(Break n) {
        // Outside a loop the list is null, so the state is just dropped.
        return jump(scope.breaks);
    }

    @Override
    public Object visitContinue(Continue n) {
        return jump(scope.continues);
    }

    /** Hands the state on to where a break or continue goes; the code after it is dead. */
    private Object jump(List<State> target) {
        if (target != null) {
            target.add(scope.state);
        }
        scope.state = null;
        return null;
    }

    @Override
    public Object visitRaise(Raise n) throws Exception {
        // Children are visited first so the raised expression's names are read.
        n.traverse(this);
        scope.state = null;
        return null;
    }

    @Override
    public Object visitYield(Yield n) throws Exception {
        // Any yield makes the function's call result unknown.
        scope.yields = true;
        return eval(n.value);
    }

    @Override
    public Object visitFunctionDef(FunctionDef n) throws Exception {
        // The body is analyzed where the def stands, in the state at that point; calls use the
        // stored returns and def for argument checks.
        Value v = new Value(Kind.FUNCTION);
        v.def = n;
        v.returns = function(n.args, n.body, null, false);
        // Functions are never reported unused.
        assign(n.name, n, v, false, null);
        return null;
    }

    @Override
    public Object visitLambda(Lambda n) throws Exception {
        Value v = new Value(Kind.FUNCTION);
        // A lambda's value is returned directly and assigned only by a surrounding assignment.
        v.returns = function(n.args, null, n.body, false);
        return v;
    }

    @Override
    public Object visitClassDef(ClassDef n) throws Exception {
        for (exprType b : n.bases) {
            eval(b);
        }
        // The class body is analyzed as its own scope; the class value has no Java type, so
        // calling it yields UNKNOWN.
        function(null, n.body, null, true);
        assign(n.name, n, new Value(Kind.CLASS), false, null);
        return null;
    }

    @Override
    public Object visitImport(Import n) throws Exception {
        for (aliasType a : n.names) {
            // "import java.util" binds java as unknown; "import java.util.ArrayList as AL" binds
            // AL to the class if it loads.
            assign(bound(a, true), a, a.asname != null ? classValue(a.name) : UNKNOWN, false, null);
        }
        return null;
    }

    @Override
    public Object visitImportFrom(ImportFrom n) throws Exception {
        // A from-import with no names is taken as a star import, after which any name may exist.
        if (n.names.length == 0) {
            scope.state.put(OPEN, UNBOUND_SET);
        }
        for (aliasType a : n.names) {
            // Each imported name is tried as a Java class of the module, so "from java.util import
            // ArrayList" binds a class value; other names become unknown.
            assign(bound(a, false), a, classValue(n.module + "." + a.name), false, null);
        }
        return null;
    }

    /** The name that an import binds: a plain import of a dotted name binds its first part. */
    private static String bound(aliasType a, boolean plainImport) {
        // "import a.b.c" binds a, "from a import b" binds b, and an alias always wins.
        return a.asname != null ? a.asname : plainImport ? a.name.split("\\.")[0] : a.name;
    }

    @Override
    public Object visitListComp(ListComp n) throws Exception {
        for (listcompType g : n.generators) {
            // Each target is stored in the current scope and never reported, and each condition is
            // evaluated after its generator's target.
            eval(g.iter);
            store(g.target, UNKNOWN, null, false);
            for (exprType e : g.ifs) {
                eval(e);
            }
        }
        eval(n.elt);
        return new Value(Kind.LIST);
    }

    @Override
    public Object visitCall(Call n) throws Exception {
        // Arguments are evaluated even when the call is rejected, so their reads still count.
        Value f = eval(n.func);
        List<Value> args = new ArrayList<>();
        for (exprType a : n.args) {
            args.add(eval(a));
        }
        for (keywordType k : n.keywords) {
            eval(k.value);
        }
        eval(n.starargs);
        eval(n.kwargs);
        if (f.kind.allowed.indexOf('c') < 0) {
            // After n = 1, "n()" reports that n is a number and cannot be called.
            report(result.nonCallable, n, name(n.func) + " is " + f.kind.text + " and cannot be called");
            return UNKNOWN;
        }
        if (n.func instanceof Name && ((Name) n.func).id.equals("execfile")) {
            // Only a bare execfile name opens the state.
            scope.state.put(OPEN, UNBOUND_SET);
        }
        // Argument checks apply only to functions bound by a def in this script.
        if (f.def != null) {
            checkArguments(n, f.def.args);
        }
        // A known return wins, then a Java class call yields an exact instance, then the Java
        // overloads decide; calls with *args stay unknown.
        if (f.returns != null) {
            return f.returns;
        } else if (f.kind == Kind.CLASS && f.type != null) {
            return java(f.type, true);
        } else if (f.methods == null || n.starargs != null) {
            return UNKNOWN;
        }
        // The overloads that the arguments fit choose the result, where they agree on it.
        Set<Class<?>> returns = new HashSet<>();
        // An overload fits when its parameter count equals the positional arguments and each
        // argument fits; Math.max called with two plain numbers fits the int, long, float and
        // double overloads alike, so the result is unknown.
        for (Method m : f.methods) {
            Class<?>[] p = m.getParameterTypes();
            boolean fit = p.length == args.size();
            for (int i = 0; fit && i < p.length; i++) {
                fit = fits(p[i], args.get(i));
            }
            if (fit) {
                returns.add(m.getReturnType());
            }
        }
        // A single return type yields an instance that may be a subclass; void yields None.
        return returns.size() == 1 ? java(returns.iterator().next(), false) : UNKNOWN;
    }

    @Override
    public Object visitAttribute(Attribute n) throws Exception {
        Value v = eval(n.value);
        if (v.kind == Kind.NONE) {
            // After x = None, "x.foo" reports that x is None and has no attribute foo.
            report(result.invalidOperations, n, name(n.value) + " is None and has no attribute " + n.attr);
            return UNKNOWN;
        }
        return member(n, v);
    }

    @Override
    public Object visitSubscript(Subscript n) throws Exception {
        // After n = 1, "n[0]" reports that n is a number and cannot be indexed.
        return subscript(n, 'i', "cannot be indexed");
    }

    @Override
    public Object visitName(Name n) {
        return read(n);
    }

    @Override
    public Object visitNum(Num n) {
        return new Value(Kind.NUMBER);
    }

    @Override
    public Object visitStr(Str n) {
        return new Value(Kind.STR);
    }

    @Override
    public Object visitTuple(Tuple n) throws Exception {
        return sequence(Kind.TUPLE, n.elts);
    }

    @Override
    public Object visitList(org.python.parser.ast.List n) throws Exception {
        return sequence(Kind.LIST, n.elts);
    }

    private Value sequence(Kind kind, exprType[] elts) throws Exception {
        for (exprType e : elts) {
            eval(e);
        }
        Value v = new Value(kind);
        // The literal's element count feeds the unpacking check in store.
        v.length = elts.length;
        return v;
    }

    @Override
    public Object visitDict(Dict n) throws Exception {
        // Keys are compared by their text form, so the second occurrence is reported: {1: 'a', +1:
        // 'b'} gives "duplicate key 1".
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < n.keys.length; i++) {
            eval(n.keys[i]);
            eval(n.values[i]);
            String key = key(n.keys[i]);
            if (key != null && !keys.add(key)) {
                report(result.duplicateKeys, n.keys[i], "duplicate key " + key);
            }
        }
        return new Value(Kind.DICT);
    }

    /** The constant that a dict key stands for, with +1 the same as 1, or null. */
    private static String key(exprType e) {
        if (e instanceof Str) {
            // Strings are quoted so that '1' and 1 stay apart.
            return "'" + ((Str) e).s + "'";
        } else if (e instanceof Num) {
            return ((Num) e).n.toString();
        } else if (e instanceof UnaryOp && ((UnaryOp) e).operand instanceof Num) {
            UnaryOp u = (UnaryOp) e;
            if (u.op == unaryopType.UAdd) {
                return key(u.operand);
            } else if (u.op == unaryopType.USub) {
                // A negated number takes its text after Python negation, so -1 gives "-1".
                return ((PyObject) ((Num) u.operand).n).__neg__().toString();
            }
        }
        return null;
    }

    /**
     * Collects the names that code reads and assigns, and the earliest position in it; with deep
     * unset, the bodies of functions, lambdas and classes are left out.
     */
    private static final class Names extends VisitorBase {
        /**
         * Names read, names assigned and names declared global, gathered over every node walked.
         */
        final Set<String> loads = new HashSet<>(), stores = new HashSet<>(), globals = new HashSet<>();
        final boolean deep;
        /**
         * The line starts at its maximum so the first positioned node sets the earliest position.
         */
        int line = Integer.MAX_VALUE, column;

        Names(boolean deep, SimpleNode... nodes) {
            this.deep = deep;
            try {
                for (SimpleNode n : nodes) {
                    position(n);
                    n.accept(this);
                }
            } catch (Exception ex) {
                // Checked exceptions from the walk are wrapped so the constructor can be used
                // anywhere.
                throw new RuntimeException(ex);
            }
        }

        private void position(SimpleNode n) {
            // Nodes without a line are ignored; a node wins with an earlier line, or the same line
            // and an earlier column.
            if (n.beginLine > 0 && (n.beginLine < line || n.beginLine == line && n.beginColumn < column)) {
                line = n.beginLine;
                column = n.beginColumn;
            }
        }

        @Override
        protected Object unhandled_node(SimpleNode n) {
            return null;
        }

        @Override
        public void traverse(SimpleNode n) throws Exception {
            position(n);
            n.traverse(this);
        }

        @Override
        public Object visitName(Name n) {
            position(n);
            (n.ctx == expr_contextType.Load || n.ctx == expr_contextType.AugLoad || n.ctx == expr_contextType.Del
                ? loads : stores).add(n.id);
            return null;
        }

        private Object scope(String name, argumentsType args, SimpleNode n) throws Exception {
            if (name != null) {
                // A def or class name is assigned in the enclosing code even in a shallow walk.
                stores.add(name);
            }
            if (deep) {
                if (args != null) {
                    // In a deep walk, the *args and **kwargs names count as assigned before the
                    // body is walked.
                    stores.add(args.vararg);
                    stores.add(args.kwarg);
                }
                traverse(n);
            }
            return null;
        }

        @Override
        public Object visitFunctionDef(FunctionDef n) throws Exception {
            return scope(n.name, n.args, n);
        }

        @Override
        public Object visitClassDef(ClassDef n) throws Exception {
            return scope(n.name, null, n);
        }

        @Override
        public Object visitLambda(Lambda n) throws Exception {
            return scope(null, n.args, n);
        }

        @Override
        public Object visitGlobal(Global n) {
            // Global declarations are collected wherever the walk reaches them.
            globals.addAll(Arrays.asList(n.names));
            return null;
        }

        @Override
        public Object visitImport(Import n) {
            for (aliasType a : n.names) {
                // Imports assign the names chosen by bound, matching visitImport and
                // visitImportFrom.
                stores.add(bound(a, true));
            }
            return null;
        }

        @Override
        public Object visitImportFrom(ImportFrom n) {
            for (aliasType a : n.names) {
                stores.add(bound(a, false));
            }
            return null;
        }
    }
}
