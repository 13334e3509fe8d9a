/*
 * Runs Jython snippets through StaticCodeAnalysis and compares the sizes of the reported
 * diagnostic lists against expected numbers, throwing AssertionError at the first mismatch so
 * later cases never run. main feeds plain snippets to check, operations and diagnostics, then runs
 * four groups that build ScriptEnvironment objects from an InteractiveInterpreter, register Java
 * classes with addScriptContext or addReturnHint, and query getInferredType at line and column
 * positions. Every helper bumps the shared static count only after its assertions pass.
 */
package org.sybevia.jythonsupport;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.python.util.InteractiveInterpreter;

/**
 * Uses no test framework: failures surface as uncaught AssertionError from main.
 */
public class StaticCodeAnalysisTest {

    /**
     * Successful checks so far; contextCheck and the group methods also add to it, so it grows
     * with each passing case rather than with each method.
     */
    private static int count;

    /**
     * Compares three counts at once, for example "x=1\n" expects unused=1 because x is never read;
     * the message lists the actual nodes so a failure shows which names were reported.
     */
    private static void check(String code, int undefined, int unused, int calls) {
        // Names the snippets use without defining, such as condition, zeros and plot, so they are
        // not counted as undefined.
        Set<String> actuallyUsedBuiltins = new HashSet<>(Arrays.asList("range", "xrange", "None", "condition", "Exception", "zeros", "plot"));
        StaticCodeAnalysis.AnalysisResult result = StaticCodeAnalysis.analyze(code, actuallyUsedBuiltins);
        if (result.undefined.size() != undefined || result.unused.size() != unused || result.nonCallable.size() != calls) {
            throw new AssertionError(code + "\n"
                    + "undefined=" + result.undefined + " unused=" + result.unused + " calls=" + result.nonCallable);
        }
        count++;
    }

    /**
     * Uses a smaller predefined set than check and compares only invalidOperations, so undefined
     * or unused names in these snippets do not fail the test.
     */
    private static void operations(String code, int expected) {
        StaticCodeAnalysis.AnalysisResult result = StaticCodeAnalysis.analyze(
            code,
            new HashSet<>(Arrays.asList("zeros", "None", "condition")));

        if (result.invalidOperations.size() != expected) {
            throw new AssertionError(code + "\nInvalid operations: " + result.invalidOperations);
        }
        count++;
    }

    /**
     * expected must hold five counts in the order of names below; passing fewer throws
     * ArrayIndexOutOfBoundsException in the print loop before the comparison is reached.
     */
    private static void diagnostics(String code, int... expected) {

        // Echoes the snippet as a fenced block on stderr so the log reads as a sequence of cases.
        System.err.println("```python");
        System.err.println(code);
        System.err .println("```");
        StaticCodeAnalysis.AnalysisResult r
            = StaticCodeAnalysis.analyze(code, new HashSet<>(Arrays.asList("condition", "zeros")));
        String[] names = { "Discarded comparisons", "Duplicate keys",
            "Unreachable code", "Argument errors", "Unpacking errors" };
        int[] actual = { r.discardedComparisons.size(), r.duplicateKeys.size(),
            r.unreachable.size(), r.argumentErrors.size(), r.unpackingErrors.size() };
        for (int type = 0; type < actual.length; type++) {
            // Only categories that were expected or reported are printed, keeping each case to a
            // few lines.
            if (actual[type] != 0 || expected[type] != 0) {
                System.err.printf("  %s: %d (expected %d)%n",
                    names[type], actual[type], expected[type]);
            }
        }
        if (!Arrays.equals(actual, expected)) {
            throw new AssertionError(code + " got " + Arrays.toString(actual));
        }
        System.err.println("PASS");
        System.err.println();
        count++;
    }

    /**
     * Stub host object whose method signatures matter, not its bodies: addMouseModule returns
     * Component for the type query, plot is meant to be shadowed by the interpreter's own plot,
     * and _hidden is meant to stay out of the exported names.
     */
    public static class ExampleContext {
        public Component addMouseModule(Object plot,String moduleLabel,Object icon) { return null; }
        public void addTab(String label,javax.swing.JComponent component) { }
        public void setLayoutOverplot(int rows) { }
        public void plot(int signature) { }
        public void _hidden() { }
    }

    /**
     * Checks that describeEnvironment picks up interpreter bindings, that a bound method variable
     * keeps its methods, that an object's methods are exported only after addScriptContext, and
     * that existing interpreter names win over context methods.
     */
    private static void environmentTests() {
        InteractiveInterpreter interp=new InteractiveInterpreter();
        interp.set("context",new ExampleContext());
        // Executed before describeEnvironment so bound and plot exist as interpreter names when
        // the environment is built.
        interp.exec("bound=context.addMouseModule\nplot=lambda x: x");
        StaticCodeAnalysis.ScriptEnvironment environment=StaticCodeAnalysis.describeEnvironment(interp);
        if (environment.getMethods("bound").isEmpty()) throw new AssertionError("bound method");
        if (environment.getNames().contains("addTab")) throw new AssertionError("data source context");
        environment.addScriptContext(ExampleContext.class);
        for (String method : Arrays.asList("addMouseModule", "addTab", "setLayoutOverplot")) {
            if (environment.getMethods(method).isEmpty()) throw new AssertionError(method);
        }
        // plot is already a lambda in the interpreter, so adding ExampleContext must not replace
        // it with the Java plot(int).
        if (!environment.getMethods("plot").isEmpty() || environment.getNames().contains("_hidden")) {
            throw new AssertionError("export precedence");
        }
        String typedScript="a=addMouseModule(None,'test',None)\nprint a\n";
        if (StaticCodeAnalysis.getInferredType(typedScript,"a",2,1,environment)!=Component.class) {
            throw new AssertionError("point type");
        }
        if (StaticCodeAnalysis.getInferredType(typedScript,"a",1,1,environment)!=null) {
            throw new AssertionError("premature type");
        }
        // The expression string is inferred directly: addTab returns void, so void.class is
        // expected rather than null.
        if (StaticCodeAnalysis.getInferredType(typedScript,"addTab('test',None)",2,1,environment)!=void.class) {
            throw new AssertionError("void type");
        }
        if (!StaticCodeAnalysis.analyze(typedScript,environment,null).undefined.isEmpty()) {
            throw new AssertionError("context symbols");
        }
        System.err.println("PASS: bound methods, context exports, precedence and point queries");
        count++;
    }

    /**
     * Prints actual/expected pairs before asserting so the log shows the failing counts as well as
     * the snippet.
     */
    private static void contextCheck(String code,StaticCodeAnalysis.ScriptEnvironment environment,
        int undefined,int unused,int javaDiagnostics) {
        StaticCodeAnalysis.AnalysisResult result=StaticCodeAnalysis.analyze(code,environment,null);
        System.err.printf("%s%n  undefined=%d/%d unused=%d/%d Java=%d/%d%n",
            code,result.undefined.size(),undefined,result.unused.size(),
            unused,result.javaDiagnostics.size(),javaDiagnostics);
        if (result.undefined.size()!=undefined || result.unused.size()!=unused ||
            result.javaDiagnostics.size()!=javaDiagnostics) {
            throw new AssertionError(code);
        }
        System.err.println("PASS");
        count++;
    }

    /**
     * Both environments come from one interpreter but only application gets ExampleContext, so the
     * same script can be checked for undefined names in one context and not the other.
     */
    private static void contextTests() {
        InteractiveInterpreter interp=new InteractiveInterpreter();
        StaticCodeAnalysis.ScriptEnvironment application=StaticCodeAnalysis.describeEnvironment(
            interp,StaticCodeAnalysis.ScriptContext.APPLICATION);
        StaticCodeAnalysis.ScriptEnvironment dataSource=StaticCodeAnalysis.describeEnvironment(
            interp,StaticCodeAnalysis.ScriptContext.DATA_SOURCE);
        application.addScriptContext(ExampleContext.class);
        Class qds;
        try {
            // Loaded by name so the test fails with an AssertionError, not a link error, when the
            // dataset class is missing from the classpath.
            qds=Class.forName("org.das2.qds.QDataSet");
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
        for (StaticCodeAnalysis.ScriptEnvironment environment : new StaticCodeAnalysis.ScriptEnvironment[] { application,dataSource }) {
            // Hints that dataset returns QDataSet, so ds.putProperty passes and
            // ds.nonexistentMethod yields one Java diagnostic in both contexts.
            environment.addReturnHint("dataset",qds);
            contextCheck("ds=dataset([1,2])\nds.putProperty('TITLE','test')\n",environment,0,0,0);
            contextCheck("ds=dataset([1,2])\nds.nonexistentMethod()\n",environment,0,0,1);
            contextCheck("def f():\n    ds=dataset([1,2])\n",environment,0,1,0);
        }
        // The same top-level assignment is expected as unused in the application context but not
        // in the data source context; an overwritten ds or result, or an unrelated n, is still
        // reported there.
        contextCheck("ds=dataset([1,2])\n",application,0,1,0);
        contextCheck("ds=dataset([1,2])\n",dataSource,0,0,0);
        contextCheck("ds=dataset([1])\nds=dataset([2])\n",dataSource,0,1,0);
        contextCheck("result=dataset([1])\nresult=dataset([2])\n",dataSource,0,1,0);
        contextCheck("n=1\n",dataSource,0,1,0);
        String contextScript="setLayoutOverplot(2)\naddTab('test',None)\naddMouseModule(None,'test',None)\n";
        contextCheck(contextScript,application,0,0,0);
        // Three undefined names because the data source environment never received ExampleContext;
        // the repeated application check after it confirms that analysing in one environment
        // leaves the other unchanged.
        contextCheck(contextScript,dataSource,3,0,0);
        contextCheck(contextScript,application,0,0,0);
        // The true, false, true order checks that getEnvironment(false) does not leave its state
        // behind for the following launch query: launch environments must define setLayoutOverplot
        // and the other one must not.
        for (boolean launch : new boolean[] { true,false,true }) {
            StaticCodeAnalysis.ScriptEnvironment current=StaticCodeAnalysis.getEnvironment(launch);
            contextCheck("setLayoutOverplot(2)\n",current,launch?0:1,0,0);
        }
    }

    /**
     * cos is overloaded on QDataSet and double so inference must choose by argument type; getFile,
     * group and datumRange supply distinct return types for the reassignment checks.
     */
    public static class Overloads {
        public org.das2.qds.QDataSet rand(int count) { return null; }
        public org.das2.qds.QDataSet cos(org.das2.qds.QDataSet ds) { return null; }
        public double cos(double value) { return value; }
        public java.io.File getFile(String value) { return null; }
        public String group(int id) { return null; }
        public java.awt.Dimension datumRange(org.das2.qds.QDataSet ds) { return null; }
    }

    private static void inferenceTests() {

        InteractiveInterpreter interp=new InteractiveInterpreter();
        StaticCodeAnalysis.ScriptEnvironment environment=StaticCodeAnalysis.describeEnvironment(
            interp,StaticCodeAnalysis.ScriptContext.DATA_SOURCE);
        environment.addScriptContext(Overloads.class);

        String code="n=10\na=rand(n)\nb=cos(a)\nc=cos(rand(n))\nd=cos(0.5)\ne=cos(cos(a))\n";
        contextCheck(code,environment,0,1,0);
        if (StaticCodeAnalysis.getInferredType(code,"d",7,1,environment)!=double.class) {
            throw new AssertionError("scalar overload");
        }
        if (StaticCodeAnalysis.getInferredType(code,"e",7,1,environment)!=org.das2.qds.QDataSet.class) {
            throw new AssertionError("nested overload");
        }

        StaticCodeAnalysis.AnalysisResult result=StaticCodeAnalysis.analyze(
            "ff=getFile('test')\nff=group(1)\nrange=rand(10)\nrange=datumRange(range)\n",environment,null);
        // Only the File to String reuse of ff is expected; reassigning range from rand's QDataSet
        // to datumRange's Dimension must not add a second entry.
        if (result.typeChanges.size()!=1 || !result.typeChanges.get(0).message.contains("File to String")) {
            throw new AssertionError("type changes");
        }
        System.err.println("PASS: incompatible reuse and intentional conversion");
        count++;

        result=StaticCodeAnalysis.analyze(
            "for i in items:\n    if condition:\n        x_real=1\nprint x_real\n",
            new HashSet<>(Arrays.asList("items","condition")));
        // x_real is assigned only inside a loop and a condition, so it must land in
        // possiblyUndefined rather than undefined.
        if (!result.undefined.isEmpty() || result.possiblyUndefined.size()!=1) {
            throw new AssertionError("conditional assignment");
        }
        System.err.println("PASS: conditional assignment retained internally");
        count++;

        // The four names ending in _real or _imag are undefined; the blank second line checks that
        // line numbering survives empty lines.
        String sourcePositions="dsb.nextRecord([i, x_real, x_imag, y_real, y_imag])\n\nplot(dsb)\n";
        result=StaticCodeAnalysis.analyze(sourcePositions,
            new HashSet<>(Arrays.asList("dsb","i","plot")));
        if (result.undefined.size()!=4) throw new AssertionError("name positions");
        for (org.python.parser.SimpleNode node : result.undefined) {
            String id=((org.python.parser.ast.Name)node).id;
            if (!sourcePositions.split("\\n")[node.beginLine-1]
                .startsWith(id,node.beginColumn-1)) {
                throw new AssertionError("bad source position "+id);
            }
        }
        System.err.println("PASS: source positions");
        count++;
    }

    /**
     * Uses a context-free environment with Overloads to check Java member lookup on inferred
     * QDataSet values, imported Java classes, nested class constructors, returns from functions
     * and chained calls.
     */
    private static void batchTests() {
        InteractiveInterpreter interp=new InteractiveInterpreter();
        StaticCodeAnalysis.ScriptEnvironment environment=StaticCodeAnalysis.describeEnvironment(interp);
        environment.addScriptContext(Overloads.class);
        contextCheck("ds=rand(10)\nprint ds.eq(0), ds.gt(1), ds.equals(ds)\n",environment,0,0,0);
        contextCheck("ds=rand(10)\nds.nonexistentMethod()\n",environment,0,0,1);
        contextCheck("from java.awt.geom import Point2D\np=Point2D.Double(1,2)\nprint p.getX()\n",environment,0,0,0);
        // Point2D has no Bogus nested class, so exactly one Java diagnostic is expected.
        contextCheck("from java.awt.geom import Point2D\nPoint2D.Bogus(1,2)\n",environment,0,0,1);
        contextCheck("from java.awt.geom import Line2D\ndef f():\n    return Line2D.Double(1,2,3,4)\nprint f()\n",environment,0,0,0);
        contextCheck("from java.net import URL\nc=URL('https://example.com').openConnection()\nc.setRequestMethod('POST')\n",environment,0,0,0);
        check("def f():\n    global xr\n    xr=1\ndef g():\n    global xr\n    print xr\n",0,0,0);
        // Expects execfile to stop getSecret from being reported as undefined.
        contextCheck("execfile('external.jy')\ngetSecret('key')\n",environment,0,0,0);
    }

    /**
     * Cases run top to bottom and the first failure aborts the rest, including the four group
     * methods at the end.
     */
    public static void main(String[] args) {
        check("x=1\nprint x\n",0,0,0);

        check("print missing\n",1,0,0);
        check("x=1\n",0,1,0);
        check("def f(x):\n    return x\nprint x\n",1,0,0);
        check("def f():\n    return gain\ngain=1\nprint f()\n",0,0,0);
        // The read of x in f comes before f's own assignment, so x counts as undefined there, and
        // the module-level x is unused.
        check("x=1\ndef f():\n    print x\n    x=2\n",1,1,0);
        check("if condition:\n    x=1\nelse:\n    x=2\nprint x\n",0,0,0);
        check("if condition:\n    x=1\nprint x\n",0,0,0);
        check("if condition:\n    x=1\nelse:\n    print x\n",1,0,0);
        check("result=zeros(100)\niout=0\nfor i in xrange(10):\n    for j in xrange(10):\n        result[iout]=i+j\n        iout=iout+1\n",0,0,0);
        check("a=[i*2 for i in range(10) if i>3]\nprint a\n",0,0,0);
        check("try:\n    ds=1\nexcept Exception:\n    ds=2\nprint ds\n",0,0,0);
        check("key=1\ndef f():\n    global key\n    key=2\nprint key\n",0,0,0);
        check("x=1\nx()\n",0,0,1);
        // The first f is overwritten before any read, so one unused assignment is expected.
        check("f=range\nf=xrange\nprint f(3)\n",0,1,0);
        check("A=5\nA=6\nif A==6:\n    print 'yes'\n",0,1,0);
        check("A=5\nif condition:\n    A=6\nprint A\n",0,0,0);
        // A=5 is replaced on both branches and never read, while with no else branch it stays
        // live.
        check("A=5\nif condition:\n    A=6\nelse:\n    A=7\nprint A\n",0,1,0);
        check("A=5\nprint A\nA=6\nprint A\n",0,0,0);
        check("import java.lang\nprint java\n",0,0,0);
        check("x=0\nx+=1\nprint x\n",0,0,0);
        check("f=lambda x: x+1\nprint f(2)\n",0,0,0);
        check("from foo import *\nprint unknown\n",0,0,0);
        // These loop counts match the loop variables that are never read, i and j here; Bob is
        // read after the loop and is not undefined even when the loop may run zero times.
        check("for i in xrange(10):\n    for j in xrange(10):\n        Bob=2\nprint Bob\n",0,2,0);
        check("for i in xrange(0):\n    Bob=2\nprint Bob\n",0,1,0);
        check("for i in xrange(10,0,-1):\n    Bob=2\nprint Bob\n",0,1,0);
        check("for i in [1]:\n    Bob=2\nprint Bob\n",0,1,0);
        check("for i in xrange(10):\n    if condition:\n        break\n    Bob=2\nprint Bob\n",0,1,0);
       
        // Subscript assignment on the function zeros is invalid while the same on its result d is
        // not.
        operations("d=zeros(10)\nzeros[2]=0\nprint d\n",1);
        operations("d=zeros(10)\nd[2]=0\nprint d\n",0);
       
        operations("print zeros[2]\n",1);
        operations("x=5\nprint x[0]\n",1);
        operations("x=None\nx.foo()\n",1);
        operations("x=(1,2,3)\nx[0]=5\n",1);
        operations("x=(1,2,3)\nprint x[0]\n",0);
        // Rebinding zeros to a list makes subscripting valid, an alias f=zeros keeps it invalid,
        // and a star import suppresses the check.
        operations("zeros=[1,2,3]\nzeros[0]=5\n",0);
        operations("f=zeros\nf[0]=5\n",1);
        operations("if condition:\n    x=5\nelse:\n    x=[1]\nprint x[0]\n",0);
        operations("def f():\n    return 1\nf[0]=2\n",1);
        operations("x=[1]\nx[0]=2\n",0);
        operations("from foo import *\nzeros[0]=2\n",0);
        check("x=None\nx()\n",0,0,1);
        diagnostics("x=1\nx==2\n",1,0,0,0,0);
        diagnostics("x=1\nif x==2:\n    print x\n",0,0,0,0,0);
        diagnostics("d={'Bx':1,'Bx':2}\n",0,1,0,0,0);
        // 1 and +1 are the same key while '1' is a string, so one duplicate is expected.
        diagnostics("d={1:1,+1:2,'1':3}\n",0,1,0,0,0);
        diagnostics("d={'x':1,'y':2}\n",0,0,0,0,0);
        diagnostics("def f():\n    return 1\n    print 2\n",0,0,1,0,0);
        diagnostics("def f():\n    if condition:\n        return 1\n    print 2\n",0,0,0,0,0);
        diagnostics("for x in [1]:\n    break\n    print x\nprint 2\n",0,0,1,0,0);
        // Four distinct errors: missing a, too many positionals, a given twice, and unknown
        // keyword c.
        diagnostics("def f(a,b=2):\n    return a+b\nf()\nf(1,2,3)\nf(1,a=2)\nf(1,c=2)\n",0,0,0,4,0);
        diagnostics("def f(a,b=2):\n    return a+b\nf(1)\nf(b=3,a=2)\n",0,0,0,0,0);
        diagnostics("def f(a,*args,**kw):\n    return a\nf(1,2,c=3)\n",0,0,0,0,0);
        diagnostics("def f(a):\n    return a\nf(*zeros(1))\n",0,0,0,0,0);
        diagnostics("def f(a):\n    return a\nf=zeros\nf()\n",0,0,0,0,0);
        diagnostics("a,b=(1,2,3)\n",0,0,0,0,1);
        diagnostics("def f():\n    return 1,2,3\na,b=f()\n",0,0,0,0,1);
        // When one return path yields the matching length of two, the unpacking is not flagged.
        diagnostics("def f():\n    if condition:\n        return 1,2\n    return 1,2,3\na,b=f()\n",0,0,0,0,0);
        diagnostics("def f():\n    return 1,2,3\na,b,c=f()\n",0,0,0,0,0);
        check("time,bx,by,bz=zeros(4)\nresult=plot(time,bx,by,bx)\n",0,1,0);
        // With a null name set, built-ins such as len must still not appear as read but
        // unassigned.
        if (!StaticCodeAnalysis.showReadButNotAssigned("print len([])\n",false,null).isEmpty()) {
            throw new AssertionError("builtins");
        }
        check("try:\n    x=1\nexcept Exception:\n    x=2\nelse:\n    x=3\nprint x\n",0,0,0);
        check("try:\n    x=1\nexcept Exception:\n    pass\nprint x\n",0,0,0);

        // Uses Python 2 except syntax, which binds e as the caught exception.
        check("try:\n    x=1\nexcept Exception, e:\n    print e\n    x=2\nprint x\n",0,0,0);

        environmentTests();
        contextTests();
        inferenceTests();
        batchTests();

        System.out.println("Passed " + (count + 1) + " tests");
    }
}
