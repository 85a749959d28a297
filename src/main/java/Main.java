/*
 * Parses a grammar file with the parser package and turns each production into one line of HTML,
 * then optionally writes a complete page around those lines. The constructor walks the syntax tree
 * and, for every alias and non-abstract type definition, renders "name ::= expression" through the
 * recursive getHTML. The resulting strings are kept by name in visit order, and they are reused by
 * printProductions and get. Each referenced name becomes a link to its definition's anchor, and a
 * small script underlines the target while the pointer is over the link.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import parser.Parser;
import parser.Syntax;

public class Main{
  
  /**
   * Keeps insertion order, so productions print in the order the visitor met them; a repeated name
   * overwrites its HTML but keeps its first position.
   */
  private final Map/*<String,String>*/ nameToHTML= new LinkedHashMap/*<String,String>*/();
  
  /**
   * These overloads let callers wrap operands() the same way whether it returns an array or a
   * List; an array becomes a fixed-size List view.
   */
  public static List/*<T>*/ list(/*@NonNull*/ Object array[]){
    return Arrays.asList(array);
  }
  public static List/*<T>*/ list(/*@NonNull*/ List/*<T>*/ list){
    return list;
  }
  
  /**
   * Returns null when no production of that name was collected.
   */
  public String get(String name){
    return (String)nameToHTML.get(name);
  }
  
  public Main(File input,String encoding) throws Exception{
    this(input,null,encoding);
  }
  
  /**
   * With a null output only the map is filled, and get can read it; otherwise the page is written
   * and flushed before returning.
   */
  public Main(
    File input,
    PrintWriter output,
    String encoding)throws Exception{
    Syntax.Root root=new Parser().parseRoot(input,encoding);
    new Syntax.Visitor(){
      protected void visit(Syntax.Node node){
        if(node instanceof Syntax.TypeDefinition){
          Syntax.TypeDefinition def=(Syntax.TypeDefinition)node;
          // Abstract type definitions get no production line of their own.
          if(def.abstractKeyword()==null)
            pick(def,def.expression());
        }else if(node instanceof Syntax.AliasDefinition){
          Syntax.AliasDefinition def=(Syntax.AliasDefinition)node;
          pick(def,def.expression());
        }
      }
      // Stores the rendered line under the definition's identifier text.
      public void pick(Syntax.Definition def,Syntax.Expression expression){
        String name=def.identifier().getImage();
        String html=getHTML(name,expression);
        nameToHTML.put(name,html);
      }
    }.visitAll(root);
    if(output!=null){
      output.println(
        "<!doctype html public \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
      output.println("<html>");
      output.println("<head>");
      output.println(
        "<meta http-equiv='Content-Script-Type' content='text/javascript'>");
      // The file name is encoded like any other text, so characters such as '.' become character
      // references.
      output.println("<title>"+encode(input.getName())+"</title>");
      printScript(output);
      output.println("</head>");
      output.println("<body>");
      output.println("<pre>");
      printProductions(output);
      output.println("</pre>");
      output.println("</body></html>");
      output.flush();
    }
  }
  
  /**
   * The script finds the element whose id follows '#' in the hovered link's href and toggles its
   * underline. It works only where document.all exists; elsewhere getTarget returns null and
   * hovering does nothing. oldDecoration is one shared variable, so it only restores correctly if
   * each highlight is followed by its own unhighlight.
   */
  public void printScript(PrintWriter output)throws Exception{
    output.println("<script type='text/javascript'><!--");
    output.println(
      "var oldDecoration = \"none\";\n"+//リセット用。
      "function getTarget(element) {\n"+
      "  if (document.all) {\n"+
      "    var id = null;\n"+
      "    if (element.href != null) {\n"+
      "      id = element.href;\n"+//リンク先のアドレス。
      "      var index = id.indexOf(\"#\");\n"+//#を含む。
      "      if (index < 0)\n"+
      "        id = null;\n"+
      "      else\n"+
      "        id = id.substring(index + 1);\n"+//#以降をID名とする。
      "    }\n"+
      "    if (id != null) {\n"+
      "      var target = document.all.item(id, 0);\n"+//IDで要素を検索。
      "      if (target != null) {\n"+
      "        return target;\n"+//見つかったら要素を返す。
      "      }\n"+
      "    }\n"+
      "  }\n"+
      "  return null;\n"+
      "}\n"+
      "function highlightTarget(element) {\n"+
      "  var target = getTarget(element);\n"+//要素を取得。
      "  if (target != null) {\n"+
      "    oldDecoration = target.style.textDecoration;\n"+//装飾情報を退避。
      "    target.style.textDecoration = \"underline\";\n"+//下線を表示。
      "  }\n"+
      "}\n"+
      "function unhighlightTarget(element) {\n"+
      "  var target = getTarget(element);\n"+//要素を取得。
      "  if (target != null) {\n"+
      "    target.style.textDecoration = oldDecoration;\n"+//戻す。
      "  }\n"+
      "}\n"
    );
    output.println("//--></script>");
    output.flush();
  }
  
  public void printProductions(PrintWriter output)throws Exception{
    for(
      Iterator htmlIterator=nameToHTML.values().iterator();
      htmlIterator.hasNext();
    ){
      String html=(String)htmlIterator.next();
      output.println(html);
    }
    output.flush();
  }
  
  /**
   * The anchor id and name are "syntax:" plus the encoded name, which is exactly what links built
   * for IdentifierExpression point to.
   */
  public static String getHTML(
    String name,
    Syntax.Expression expression){
    StringBuffer result=new StringBuffer();
    result.append(
      "<a id='syntax:"+encode(name)+"' name='syntax:"+encode(name)+
      "' class='syntax'"+
      ">");
    result.append(encode(name));
    result.append("</a>");
    result.append(" ");
    result.append("::=");
    result.append(" ");
    getHTML(result,0,expression);
    return result.toString();
  }
  
  /**
   * level is the binding context: 0 is a top-level alternative, 1 is an item in a sequence, and 2
   * is the operand of a postfix '+', '*' or '?'. A sequence is bracketed only above 1 and a choice
   * above 0, so "A B" under '+' prints as "( A B )+".
   */
  private static void getHTML(
    StringBuffer buffer,
    int level,
    Syntax.Expression expression
  ){
    if(expression instanceof Syntax.IdentifierExpression){
      Syntax.IdentifierExpression
      exp=(Syntax.IdentifierExpression)expression;
      String name=exp.name().identifier().getImage();
      buffer.append(
        "<a href='#syntax:"+encode(name)+
        "' class='syntax'"+
        " onMouseOver='highlightTarget(this)'"+
        " onMouseOut='unhighlightTarget(this)'"+
        ">");
      buffer.append(encode(name));
      buffer.append("</a>");
      return;
    }else if(expression instanceof Syntax.StringExpression){
      Syntax.StringExpression
      exp=(Syntax.StringExpression)expression;
      // Uses the token's original image, quotes included, rather than its value.
      buffer.append(
        encode(
          exp.string().token().getOriginalImage()
        )
      );
      return;
    }else if(expression instanceof Syntax.PlusExpression){
      Syntax.PlusExpression
      exp=(Syntax.PlusExpression)expression;
      if(level>2)buffer.append("( ");
      getHTML(buffer,2,exp.operand());
      buffer.append(encode("+"));
      if(level>2)buffer.append(" )");
      return;
    }else if(expression instanceof Syntax.SelectiveExpression){//Option
      Syntax.SelectiveExpression
      exp=(Syntax.SelectiveExpression)expression;
      boolean hitsEmpty=false;
      List/*<Syntax.Expression>*/
      nonemptyOperands=new ArrayList/*<Syntax.Expression>*/(list(exp.operands()).size());
      for(
        Iterator/*<Syntax.Expression>*/
        operandIterator=list(exp.operands()).iterator();
        operandIterator.hasNext();
      ){
        Syntax.Expression operand=(Syntax.Expression)operandIterator.next();
        boolean empty=false;
        if(operand instanceof Syntax.SequentialExpression){
          Syntax.SequentialExpression sequential=
            (Syntax.SequentialExpression)operand;
          if(list(sequential.operands()).isEmpty())
            empty=true;
        }
        if(empty){
          hitsEmpty=true;
        }else{
          nonemptyOperands.add(operand);
        }
      }
      if(hitsEmpty){
        // If every alternative is empty, nothing is printed.
        if(nonemptyOperands.isEmpty())
          ;//empty
        else if(nonemptyOperands.size()==1){//A* or A?
          Syntax.Expression
          operand=(Syntax.Expression)nonemptyOperands.get(0);
          // For alternatives [empty, X+], the output is "X*" with '*' written as "&#42;"; for
          // [empty, X] it is "X?".
          if(operand instanceof Syntax.PlusExpression){
            Syntax.PlusExpression pex=(Syntax.PlusExpression)operand;
            if(level>2)buffer.append("( ");
            getHTML(buffer,2,pex.operand());
            buffer.append(encode("*"));
            if(level>2)buffer.append(" )");
          }else{
            getHTML(buffer,2,operand);
            buffer.append(encode("?"));
          }
        }else{//(A|B)?
          buffer.append("( ");
          for(
            Iterator/*<Syntax.Expression>*/
            operandIterator=nonemptyOperands.iterator();
            operandIterator.hasNext();
          ){
            Syntax.Expression operand=(Syntax.Expression)operandIterator.next();
            getHTML(buffer,0,operand);
            if(operandIterator.hasNext())buffer.append(" | ");
          }
          buffer.append(" )");
          buffer.append(encode("?"));
        }
        return;
      }
    }
    if(expression instanceof Syntax.SequentialExpression){
      Syntax.SequentialExpression
      exp=(Syntax.SequentialExpression)expression;
      if(list(exp.operands()).isEmpty()){
        ;//empty
      }else if(list(exp.operands()).size()==1){
        // A single-operand sequence passes its level through unchanged, so it adds no brackets.
        getHTML(buffer,level,(Syntax.Expression)list(exp.operands()).get(0));
      }else{
        // For example, "A B" prints bare at level 0 or 1, but as "( A B )" under a postfix
        // operator.
        if(level>1)buffer.append("( ");
        for(
          Iterator/*<Syntax.Expression>*/
          operandIterator=list(exp.operands()).iterator();
          operandIterator.hasNext();
        ){
          Syntax.Expression operand=(Syntax.Expression)operandIterator.next();
          getHTML(buffer,1,operand);
          if(operandIterator.hasNext())buffer.append(" ");
        }
        if(level>1)buffer.append(" )");
      }
    }else if(expression instanceof Syntax.SelectiveExpression){
      Syntax.SelectiveExpression
      exp=(Syntax.SelectiveExpression)expression;
      if(list(exp.operands()).isEmpty()){
        ;//empty
      }else if(list(exp.operands()).size()==1){
        getHTML(buffer,level,(Syntax.Expression)list(exp.operands()).get(0));
      }else{
        // Any choice that is not at top level is bracketed, for example "( A | B ) C".
        if(level>0)buffer.append("( ");
        for(
          Iterator/*<Syntax.Expression>*/
          operandIterator=list(exp.operands()).iterator();
          operandIterator.hasNext();
        ){
          Syntax.Expression operand=(Syntax.Expression)operandIterator.next();
          getHTML(buffer,0,operand);
          if(operandIterator.hasNext())buffer.append(" | ");
        }
        if(level>0)buffer.append(" )");
      }
    }else{//ありえない。
      // Reached only for an expression type not handled above.
      throw new AssertionError();
    }
  }
  
  /**
   * Every character other than an ASCII letter, digit or underscore becomes a decimal character
   * reference. For example, "+" becomes "&#43;". The same encoding is used for both the anchor id
   * and the href, so links match their targets.
   */
  private static String encode(/*@NonNull*/ String image){
    StringBuffer result=new StringBuffer();
    for(int i=0;i<image.length();i++){
      char ch=image.charAt(i);
      if(('a'<=ch&&ch<='z')||('A'<=ch&&ch<='Z')||('0'<=ch&&ch<='9'))
        result.append(ch);
      else if(ch=='_')
        result.append(ch);
      else
        result.append("&#"+(int)ch+";");
    }
    return result.toString();
  }
  
  /**
   * Writes the page for the single file argument to standard output using the platform default
   * charset, and passes a null encoding to the parser.
   */
  public static void main(/*@NonNull*/ String args[]){
    try{
      if(args.length!=1){//ファイルをパースしてHTMLに変換するプログラム
        System.out.println("usage: notavacc2html < file>");
      }else{
        PrintWriter output=
          new PrintWriter(
            new BufferedWriter(
              new OutputStreamWriter(
                System.out
              )
            )
          );
        try{
          new Main(new File(args[0]),output,null);
        }finally{
          output.close();
          if(output.checkError())
            throw new IOException();
        }
      }
    }catch(Exception x){
      x.printStackTrace();
    }
  }
}
