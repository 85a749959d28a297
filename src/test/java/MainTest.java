/*
 * Checks Main end to end: each test writes grammar text to a temporary file, then either runs
 * Main.main with standard output and error captured by run, or builds a Main and calls get or
 * printProductions. The results are HTML, so text reduces them to the characters a reader sees
 * before they are compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MainTest{
  
  private static File write(String grammar)throws Exception{
    File file=File.createTempFile("grammar",".txt");
    // The file is removed when the JVM exits; FileWriter writes it in the platform's default
    // encoding.
    file.deleteOnExit();
    FileWriter writer=new FileWriter(file);
    writer.write(grammar);
    writer.close();
    return file;
  }
  
  /** Runs Main.main and returns what it printed to standard output and standard error. */
  private static String[] run(String args[]){
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    ByteArrayOutputStream err=new ByteArrayOutputStream();
    PrintStream oldOut=System.out;
    PrintStream oldErr=System.err;
    System.setOut(new PrintStream(out,true));
    System.setErr(new PrintStream(err,true));
    try{
      Main.main(args);
    }finally{
      // Restoring in finally keeps later tests printing to the real streams even when main throws.
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    return new String[]{out.toString(),err.toString()};
  }
  
  /** The HTML as a reader sees it: tags dropped, character references decoded. */
  private static String text(String html){
    // Each match is either a tag, which is dropped, or a decimal reference whose number becomes
    // one char, so &#46; becomes '.'.
    Matcher matcher=Pattern.compile("<[^>]*>|&#(\\d+);").matcher(html);
    StringBuffer result=new StringBuffer();
    while(matcher.find()){
      String group=matcher.group(1);
      // quoteReplacement keeps a decoded '$' or backslash from being read by appendReplacement as
      // a group reference or escape.
      matcher.appendReplacement(
        result,
        group==null?"":Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(group))));
    }
    matcher.appendTail(result);
    return result.toString();
  }
  
  private static String production(String grammar,String name)throws Exception{
    // Builds a Main for the grammar and returns the plain text of the named production.
    return text(new Main(write(grammar),null).get(name));
  }
  
  @Test
  public void printsOneLinkedProductionPerDefinition()throws Exception{
    File file=write(
      "// lists\n"+
      "List: \"[\" (Item (\",\" Item)+ | Item | ) \"]\" ;\n"+
      "abstract Item: Word | List ;\n"+
      "Word: {Letters: Letter+}:embed: \\u004Cetter:last:self: ;\n"+
      "Letter = \"a\" | \"b\" ;\n");
    String page=run(new String[]{file.getPath()})[0];
    assertTrue(page.contains("<title>"+file.getName().replace(".","&#46;")+"</title>"));
    assertTrue(page.contains("function highlightTarget(element)"));
    String productions=page.substring(page.indexOf("<pre>")+6,page.indexOf("</pre>"));
    // Item is abstract and gets no line, the inline Letters definition gets its own production,
    // labels vanish, the empty branch turns into '?' and the escaped name prints as Letter.
    assertEquals(
      "List ::= \"[\" ( Item ( \",\" Item )+ | Item )? \"]\"\n"+
      "Word ::= Letters Letter\n"+
      "Letters ::= Letter+\n"+
      "Letter ::= \"a\" | \"b\"\n",
      text(productions).replaceAll("\r",""));
    assertTrue(productions.contains("<a id='syntax:Letters' name='syntax:Letters'"));
    assertTrue(productions.contains(">Word</a> ::= <a href='#syntax:Letters'"));
  }
  
  @Test
  public void printsUsageUnlessGivenOneFile(){
    // With no file argument Main prints a usage line to standard output.
    assertEquals("usage: notavacc2html < file>",run(new String[0])[0].trim());
  }
  
  @Test
  public void writesEmptyBranchesAsPostfixOperators()throws Exception{
    // An empty branch makes the other one optional, so B+ or nothing prints as B*.
    assertEquals("A ::= B*",production("A: (B+ | ) ;","A"));
    assertEquals("A ::= B?",production("A: (B | ) ;","A"));
    assertEquals("A ::= ( B | C )?",production("A: (B | C | ) ;","A"));
    assertEquals("A ::= ( B C )+ D",production("A: (B C)+ D ;","A"));
    assertEquals("A ::= B C | \"\\\"\"",production("A = B C | \"\\\"\" ;","A"));
  }
  
  @Test
  public void redefinitionKeepsFirstPlace()throws Exception{
    StringWriter out=new StringWriter();
    new Main(write("A: B ; C: D ; A: E ;"),null).printProductions(new PrintWriter(out));
    // A redefinition replaces the body but keeps the position of the first definition of A.
    assertEquals("A ::= E\nC ::= D\n",text(out.toString()).replaceAll("\r",""));
  }
  
  @Test
  public void reportsErrorsWithFileLineAndColumn()throws Exception{
    // Each pair is a grammar and the expected message after the file path; in the tab case the tab
    // at column 5 moves '@' to column 9.
    String errors[][]={
      {"A: B\nC = D ;","2:3: \";\" expected but found \"=\""},
      {"A: B ;\nBad: a\\u2192b ;",
        "2:6: The 1th letter \\u2192 of the token \"a\\u2192b\" cannot be used."},
      {"A: B\t@ ;","1:9: unexpected character '@'"},
      {"A: \"B ;\n","1:4: unclosed string"},
      {"A: B /* ;","1:6: unclosed comment"},
      {"A: \\u00G1 ;","1:4: malformed unicode escape"},
      {"A: {B = C} ;","1:7: \":\" expected but found \"=\""},
    };
    for(int i=0;i<errors.length;i++){
      File file=write(errors[i][0]);
      String err=run(new String[]{file.getPath()})[1];
      // Errors reach standard error prefixed by the exception's class name, so the check matches
      // from the start.
      assertTrue(err,err.startsWith(
        "parser.Syntax$ParseException: "+file.getPath()+":"+errors[i][1]));
    }
  }
}
