/*
 * Reads a grammar file into text, splits it into tokens and builds a tree of definitions and
 * expressions by recursive descent. parseRoot fills the shared lexer and token fields, with token
 * holding one token of lookahead. It then calls parseDefinition, which descends through
 * parseExpression, parseSequence, parsePostfix and parsePrimary, so none of those may run before
 * parseRoot has set the fields. Each node is made through create and createNode once its children
 * are parsed, and a subclass can override createNode or createLexicalAnalyzer to supply its own
 * nodes or lexer. Tokens double as the tree's leaves.
 */
package parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The grammar language: its lexer, its tree and its parser. Definitions are separated by ";". A
 * type definition is "abstract"? Identifier ":" Expression, an alias definition Identifier "="
 * Expression. An expression is sequences separated by "|", a sequence is postfixes, a postfix is
 * a primary followed by "+" or ":label:", and a primary is an identifier, a string, "( Expression
 * )" or "{ TypeDefinition }".
 */
public class Syntax{
  
  // Token symbols. The punctuation symbols follow the order of PUNCTUATION.
  public static final int END=1;
  public static final int ABSTRACT=2;
  public static final int STRING=3;
  public static final int IDENTIFIER=4;
  public static final int COLON=5;
  public static final int SEMICOLON=6;
  public static final int EQUALS=7;
  public static final int BAR=8;
  public static final int PLUS=9;
  public static final int LEFT_PAREN=10;
  public static final int RIGHT_PAREN=11;
  public static final int LEFT_BRACE=12;
  public static final int RIGHT_BRACE=13;
  /**
   * next maps a character to COLON plus its index here and expect maps back with symbolID-COLON,
   * so reordering this string or the constants COLON to RIGHT_BRACE breaks both; for example '|'
   * at index 3 gives 5+3=8, which is BAR.
   */
  static final String PUNCTUATION=":;=|+(){}";
  
  // Node symbols.
  public static final int ROOT=80;
  /**
   * Node symbols start at 80, apart from the token symbols 1 to 13; createNode accepts only node
   * symbols and throws for any other value.
   */
  public static final int TYPE_DEFINITION=81;
  public static final int ALIAS_DEFINITION=82;
  public static final int SYMBOL_NAME=83;
  public static final int IDENTIFIER_EXPRESSION=84;
  public static final int STRING_EXPRESSION=85;
  public static final int INLINE_EXPRESSION=86;
  public static final int PLUS_EXPRESSION=87;
  public static final int RESTRICTOR_EXPRESSION=88;
  public static final int LABELED_EXPRESSION=89;
  public static final int EMBED_EXPRESSION=90;
  public static final int SELECTIVE_EXPRESSION=91;
  public static final int SEQUENTIAL_EXPRESSION=92;
  
  /**
   * Every tree element, inner nodes and Token leaves alike, exposes its children in source order,
   * and Visitor.visitAll walks the tree only through this list.
   */
  public interface Node{
    List/*<Node>*/ children();
  }
  public interface Root extends Node{
  }
  public interface Expression extends Node{
  }
  public interface Definition extends Node{
    Token identifier();
  }
  public interface TypeDefinition extends Definition{
    /** null when the definition is not abstract. */
    Token abstractKeyword();
    Expression expression();
  }
  public interface AliasDefinition extends Definition{
    Expression expression();
  }
  /** A leaf of the tree. */
  public interface Terminal extends Node{
    Token token();
  }
  public interface SymbolName extends Node{
    Token identifier();
  }
  public interface IdentifierExpression extends Expression{
    SymbolName name();
  }
  public interface StringExpression extends Expression{
    Terminal string();
  }
  public interface InlineExpression extends Expression{
    TypeDefinition typeDefinition();
  }
  public interface PlusExpression extends Expression{
    Expression operand();
  }
  /** operand:self: */
  public interface RestrictorExpression extends Expression{
    Expression operand();
  }
  /** operand:label: */
  public interface LabeledExpression extends Expression{
    Expression operand();
  }
  /** operand:embed: */
  public interface EmbedExpression extends Expression{
    Expression operand();
  }
  public interface SelectiveExpression extends Expression{
    List/*<Expression>*/ operands();
  }
  public interface SequentialExpression extends Expression{
    List/*<Expression>*/ operands();
  }
  
  /**
   * The parser calls this once up front and once per consumed token, and expects an END token
   * rather than an exception when the text runs out, since parseRoot loops until END.
   */
  public interface LexicalAnalyzer{
    Token next()throws ParseException;
  }
  
  /**
   * A token is both the lexer's output and a leaf node, so the parser stores it directly among a
   * node's children; its position fields feed ParseException and adjacent.
   */
  public static class Token implements Terminal{
    private final int symbolID;
    private final String image;
    private final String originalImage;
    private final String sourceName;
    /**
     * line and column are 1-based and name the token's first character, as computed by the lexer's
     * token method.
     */
    private final int line;
    private final int column;
    /**
     * Only code in this package creates tokens; the default lexer passes the image it built and
     * the raw source slice separately.
     */
    Token(
      int symbolID,
      String image,
      String originalImage,
      String sourceName,
      int line,
      int column){
      this.symbolID=symbolID;
      this.image=image;
      this.originalImage=originalImage;
      this.sourceName=sourceName;
      this.line=line;
      this.column=column;
    }
    public int getSymbolID(){
      return symbolID;
    }
    /** The text after escapes. */
    public String getImage(){
      return image;
    }
    /** The text as written in the source. */
    public String getOriginalImage(){
      return originalImage;
    }
    public Token token(){
      return this;
    }
    public List/*<Node>*/ children(){
      return Collections.EMPTY_LIST;
    }
    /**
     * Error messages show a token through this, quoted and as written, so a found '=' appears as
     * "=".
     */
    public String toString(){
      return "\""+originalImage+"\"";
    }
  }
  
  public static class ParseException extends Exception{
    public ParseException(String message,Token token){
      super(token.sourceName+":"+token.line+":"+token.column+": "+message);
    }
  }
  
  /** The children of a node that is being created. */
  public static class NodeInitializationParameters{
    /**
     * The list is handed over as is; the node keeps this very list unless its constructor is asked
     * to copy it.
     */
    final List/*<Node>*/ children;
    NodeInitializationParameters(List/*<Node>*/ children){
      this.children=children;
    }
  }
  
  /**
   * Subclasses implement visit for one node; visitAll gives a pre-order walk whose recursion depth
   * equals the tree's depth.
   */
  public abstract static class Visitor{
    protected abstract void visit(Node node);
    /** Visits node, then every node below it, in order. */
    public void visitAll(Node node){
      visit(node);
      for(
        Iterator/*<Node>*/ childIterator=node.children().iterator();
        childIterator.hasNext();
      ){
        visitAll((Node)childIterator.next());
      }
    }
  }
  
  /** The default implementations. */
  public static class Default{
    
    /**
     * The accessors of the subclasses below read their parts by position in this list, so they
     * depend on the child order the parser builds.
     */
    public static class Node implements Syntax.Node{
      private final List/*<Syntax.Node>*/ children;
      public Node(List/*<Syntax.Node>*/ children){
        this.children=children;
      }
      /** copy: whether the node keeps a copy of the children list instead of the list itself. */
      public Node(NodeInitializationParameters parameters,boolean copy){
        // Without copy the node shares the caller's list, so later changes to that list show
        // through children(); the parser builds a fresh list for every node and does not touch it
        // afterwards.
        this(copy?new ArrayList/*<Syntax.Node>*/(parameters.children):parameters.children);
      }
      public List/*<Syntax.Node>*/ children(){
        return children;
      }
      protected Object child(int index){
        // A negative index counts from the end, so child(-1) is the last child and child(-2) the
        // one before it; out-of-range values throw from List.get.
        return children.get(index<0?children.size()+index:index);
      }
    }
    
    public static class Root extends Node implements Syntax.Root{
      public Root(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
    }
    
    /** Children: "abstract"? identifier expression. */
    public abstract static class Definition extends Node implements Syntax.Definition{
      public Definition(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      public Token identifier(){
        // Reading from the end lets one accessor serve both [abstract, A, expr] and [A, expr],
        // where the identifier is at -2 either way.
        return (Token)child(-2);
      }
      public Syntax.Expression expression(){
        return (Syntax.Expression)child(-1);
      }
    }
    
    public static class TypeDefinition extends Definition implements Syntax.TypeDefinition{
      public TypeDefinition(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      public Token abstractKeyword(){
        // The parser adds the abstract token only in front, so three children mean it is present
        // and two mean it is not.
        return children().size()==3?(Token)child(0):null;
      }
    }
    
    public static class AliasDefinition extends Definition implements Syntax.AliasDefinition{
      public AliasDefinition(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
    }
    
    public static class SymbolName extends Node implements Syntax.SymbolName{
      public SymbolName(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      public Token identifier(){
        return (Token)child(0);
      }
    }
    
    public static class IdentifierExpression extends Node implements Syntax.IdentifierExpression{
      public IdentifierExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      public Syntax.SymbolName name(){
        // The parser wraps each identifier token in a SymbolName node first, so the name is one
        // level below this node.
        return (Syntax.SymbolName)child(0);
      }
    }
    
    public static class StringExpression extends Node implements Syntax.StringExpression{
      public StringExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      public Terminal string(){
        return (Terminal)child(0);
      }
    }
    
    public static class InlineExpression extends Node implements Syntax.InlineExpression{
      public InlineExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      public Syntax.TypeDefinition typeDefinition(){
        return (Syntax.TypeDefinition)child(0);
      }
    }
    
    /** Children: operand, then the label if any. */
    public abstract static class UnaryExpression extends Node{
      public UnaryExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      public Syntax.Expression operand(){
        // Every unary node keeps its operand first; the labeled kinds add the label token as a
        // second child, which no accessor here returns.
        return (Syntax.Expression)child(0);
      }
    }
    
    public static class PlusExpression extends UnaryExpression implements Syntax.PlusExpression{
      public PlusExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
    }
    
    public static class RestrictorExpression extends UnaryExpression implements Syntax.RestrictorExpression{
      public RestrictorExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
    }
    
    public static class LabeledExpression extends UnaryExpression implements Syntax.LabeledExpression{
      public LabeledExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
    }
    
    public static class EmbedExpression extends UnaryExpression implements Syntax.EmbedExpression{
      public EmbedExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
    }
    
    public static class SelectiveExpression extends Node implements Syntax.SelectiveExpression{
      public SelectiveExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      /**
       * The operands are the children list itself, one per '|' branch, and a branch may be an
       * empty SequentialExpression.
       */
      public List/*<Syntax.Expression>*/ operands(){
        return children();
      }
    }
    
    public static class SequentialExpression extends Node implements Syntax.SequentialExpression{
      public SequentialExpression(NodeInitializationParameters parameters,boolean copy){
        super(parameters,copy);
      }
      /**
       * One operand per item in the sequence; the list is empty for an empty branch such as the
       * last one in (B | ).
       */
      public List/*<Syntax.Expression>*/ operands(){
        return children();
      }
    }
    
    /**
     * Reads every character through nextChar() and looks ahead by saving and restoring position.
     * Line and column count from 1; a tab moves the column to the next tab stop.
     */
    public static class LexicalAnalyzer implements Syntax.LexicalAnalyzer{
      private final String sourceName;
      private final CharSequence text;
      /**
       * Width of a tab stop, set to 8 by parseRoot; it must be positive, since token divides by
       * it.
       */
      private final int tabStop;
      /**
       * Offset of the next character to read; lookahead steps back by reassigning it.
       */
      private int position=0;
      // The line and column of text.charAt(counted).
      private int counted=0;
      private int line=1;
      private int column=1;
      
      public LexicalAnalyzer(String sourceName,CharSequence text,int tabStop){
        this.sourceName=sourceName;
        this.text=text;
        this.tabStop=tabStop;
      }
      
      /** The next raw character. */
      protected char nextChar()throws ParseException{
        // Callers check position against text.length() first, since reading past the end throws
        // from charAt; next reads every character through here, so overriding this changes what
        // each branch of next sees.
        return text.charAt(position++);
      }
      
      /** The next character, with Java's unicode escapes decoded. Reads the raw text itself. */
      protected char nextUnicodeEscapedChar()throws ParseException{
        int start=position;
        char ch=text.charAt(position++);
        // Anything that is not a backslash directly followed by 'u' is returned unchanged,
        // including a backslash at the very end of the text.
        if(ch!='\\'||position>=text.length()||text.charAt(position)!='u')
          return ch;
        // A backslash after an odd number of backslashes is escaped, not an escape.
        int backslashes=0;
        // Counting runs back over the raw text from just before this backslash, so for two
        // backslashes followed by u0041 the second backslash has one before it, an odd count, and
        // is returned as a plain backslash.
        for(int i=start-1;i>=0&&text.charAt(i)=='\\';i--)
          backslashes++;
        if(backslashes%2!=0)
          return ch;
        while(position<text.length()&&text.charAt(position)=='u')
          position++;
        int code=0;
        // Exactly four hex digits follow; running out of text supplies a space, which fails as a
        // digit, so a cut-off escape is reported as malformed. For 0041 the value is
        // ((0*16+0)*16+4)*16+1 = 65.
        for(int end=position+4;position<end;position++){
          char hex=position<text.length()?text.charAt(position):' ';
          // Only ASCII characters count as digits, because Character.digit also accepts non-ASCII
          // digit characters.
          int digit=hex<0x80?Character.digit(hex,16):-1;
          if(digit<0)
            throw error("malformed unicode escape",start);
          code=code*16+digit;
        }
        return (char)code;
      }
      
      public Token next()throws ParseException{
        // Loops only to skip comments and whitespace; every other branch returns a token or
        // throws.
        for(;;){
          // start is the offset of the current token's first character; token and error turn it
          // into a line and column.
          int start=position;
          // At end of text an END token with an empty image is returned, and again on each further
          // call, since position no longer moves.
          if(position>=text.length())
            return token(END,start,"");
          char ch=nextChar();
          // skip consumes the second character only on a match, so a lone '/' stays as ch and
          // falls through to the unexpected-character error.
          if(ch=='/'&&skip('/')){
            // The newline ending the comment is consumed too; a comment on the last line ends at
            // end of text.
            while(position<text.length()&&nextChar()!='\n')
              ;//comment
          }else if(ch=='/'&&skip('*')){
            do{
              if(position>=text.length())
                throw error("unclosed comment",start);
            }while(!(nextChar()=='*'&&skip('/')));
          }else if(Character.isWhitespace(ch)){
            ;//skipped
          }else if(isIdentifierPart(ch)&&!('0'<=ch&&ch<='9')){
            StringBuffer image=new StringBuffer();
            int end;
            do{
              image.append(ch);
              // end is the offset just past the last identifier character; resetting position to
              // it afterwards un-reads the character that stopped the loop.
              end=position;
            }while(position<text.length()&&isIdentifierPart(ch=nextChar()));
            position=end;
            String identifier=image.toString();
            // abstract is a keyword only when it is the whole identifier, so abstractX stays an
            // ordinary identifier.
            return token(identifier.equals("abstract")?ABSTRACT:IDENTIFIER,start,identifier);
          }else if(ch=='"'){
            // The image keeps both quotes and every backslash, as they were read.
            StringBuffer image=new StringBuffer().append(ch);
            // A backslash escapes the next character.
            for(boolean escaped=false;;escaped=!escaped&&ch=='\\'){
              // End of text is treated as a newline, so a line break and a missing closing quote
              // both report unclosed string at the opening quote.
              ch=position<text.length()?nextChar():'\n';
              if(ch=='\n'||ch=='\r')
                throw error("unclosed string",start);
              image.append(ch);
              if(ch=='"'&&!escaped)
                break;
            }
            return token(STRING,start,image.toString());
          }else if(PUNCTUATION.indexOf(ch)>=0){
            return token(COLON+PUNCTUATION.indexOf(ch),start,String.valueOf(ch));
          }else{
            // Any other character, such as '@' or a lone '/', stops lexing with an error at its
            // own position.
            throw error("unexpected character '"+ch+"'",start);
          }
        }
      }
      
      private static boolean isIdentifierPart(char ch){
        return ('a'<=ch&&ch<='z')||('A'<=ch&&ch<='Z')||('0'<=ch&&ch<='9')||
          ch=='_'||ch=='$'||(ch>=0x80&&!Character.isWhitespace(ch));
      }
      
      /** Reads the next character if it is expected. */
      private boolean skip(char expected)throws ParseException{
        // Restoring position on a mismatch makes this a one-character lookahead that leaves the
        // text unread.
        int save=position;
        if(position<text.length()&&nextChar()==expected)
          return true;
        position=save;
        return false;
      }
      
      /** The token from start to the current position. */
      private Token token(int symbolID,int start,String image){
        // counted only moves forward, from the last counted offset to start, so line and column
        // cost linear time overall and are right only because each call passes a start no earlier
        // than the one before.
        for(;counted<start;counted++){
          char ch=text.charAt(counted);
          if(ch=='\n'){
            line++;
            column=1;
          }else if(ch=='\t'){
            // Jumps to the next tab stop plus one: with tabStop 8 a tab at column 5 gives
            // (4/8)*8+8+1 = 9, and one at column 9 gives 17.
            column=(column-1)/tabStop*tabStop+tabStop+1;
          }else{
            // Any other character, '\r' included, advances the column by one.
            column++;
          }
        }
        // The original text runs to the current position, so it covers everything read, quotes and
        // backslashes included.
        String original=text.subSequence(start,position).toString();
        return new Token(symbolID,image,original,sourceName,line,column);
      }
      
      private ParseException error(String message,int start){
        // The token of symbol 0 serves only to carry the position of start, where the offending
        // text begins.
        return new ParseException(message,token(0,start,""));
      }
    }
  }
  
  /**
   * Set by parseRoot; every parse method reads tokens through it.
   */
  private LexicalAnalyzer lexer;
  /**
   * take and expect replace it after each consumed token, so the parse methods decide by peeking
   * here without consuming.
   */
  private Token token;// the next token
  
  protected LexicalAnalyzer createLexicalAnalyzer(
    String sourceName,
    CharSequence text,
    int tabStop
  )throws ParseException{
    // parseRoot calls this once per file; a subclass can return its own tokenizer here.
    return new Default.LexicalAnalyzer(sourceName,text,tabStop);
  }
  
  /** Called for every node, children first; the parent gets the node that it returns. */
  protected Node createNode(int symbolID,NodeInitializationParameters parameters){
    // Defaults to copy=false, so each node keeps the list the parser built.
    return createNode(symbolID,parameters,false);
  }
  
  protected Node createNode(int symbolID,NodeInitializationParameters parameters,boolean copy){
    // Maps each node symbol to its default class; a token symbol or any unknown value throws
    // IllegalArgumentException.
    switch(symbolID){
      case ROOT: return new Default.Root(parameters,copy);
      case TYPE_DEFINITION: return new Default.TypeDefinition(parameters,copy);
      case ALIAS_DEFINITION: return new Default.AliasDefinition(parameters,copy);
      case SYMBOL_NAME: return new Default.SymbolName(parameters,copy);
      case IDENTIFIER_EXPRESSION: return new Default.IdentifierExpression(parameters,copy);
      case STRING_EXPRESSION: return new Default.StringExpression(parameters,copy);
      case INLINE_EXPRESSION: return new Default.InlineExpression(parameters,copy);
      case PLUS_EXPRESSION: return new Default.PlusExpression(parameters,copy);
      case RESTRICTOR_EXPRESSION: return new Default.RestrictorExpression(parameters,copy);
      case LABELED_EXPRESSION: return new Default.LabeledExpression(parameters,copy);
      case EMBED_EXPRESSION: return new Default.EmbedExpression(parameters,copy);
      case SELECTIVE_EXPRESSION: return new Default.SelectiveExpression(parameters,copy);
      case SEQUENTIAL_EXPRESSION: return new Default.SequentialExpression(parameters,copy);
      default: throw new IllegalArgumentException("symbol "+symbolID);
    }
  }
  
  /** Reads the file, in the platform's encoding when encoding is null, and parses it. */
  public Root parseRoot(File file,String encoding)throws IOException,ParseException{
    // The whole file is buffered first because the lexer reads by offset, stepping back for
    // lookahead and re-reading earlier text to count lines and columns.
    StringBuffer text=new StringBuffer();
    Reader reader=
      encoding==null?
        new InputStreamReader(new FileInputStream(file)):
        new InputStreamReader(new FileInputStream(file),encoding);
    try{
      char buffer[]=new char[4096];
      // read returns -1 only at end of stream; each chunk holds up to 4096 characters.
      for(int length;(length=reader.read(buffer))>=0;)
        text.append(buffer,0,length);
    }finally{
      // Closing in finally releases the file even when reading fails.
      reader.close();
    }
    lexer=createLexicalAnalyzer(file.getPath(),text,8);
    // Primes the one-token lookahead that every parse method reads.
    token=lexer.next();
    List/*<Node>*/ definitions=new ArrayList/*<Node>*/();
    // Each definition must end in ';'; an empty or comment-only file yields a root with no
    // children.
    while(token.getSymbolID()!=END){
      definitions.add(parseDefinition(true));
      expect(SEMICOLON);
    }
    return (Root)create(ROOT,definitions);
  }
  
  private Node parseDefinition(boolean aliasAllowed)throws ParseException{
    List/*<Node>*/ children=new ArrayList/*<Node>*/();
    // abstract may precede the identifier and is kept as the first child.
    if(token.getSymbolID()==ABSTRACT)
      children.add(take());
    children.add(expect(IDENTIFIER));
    // An alias needs '=' with no abstract keyword and outside braces; in every other case ':' is
    // required, so {B = C} fails with ":" expected but found "=".
    boolean alias=aliasAllowed&&children.size()==1&&token.getSymbolID()==EQUALS;
    expect(alias?EQUALS:COLON);
    // The expression always comes last, where Default.Definition reads it.
    children.add(parseExpression());
    return create(alias?ALIAS_DEFINITION:TYPE_DEFINITION,children);
  }
  
  private Node parseExpression()throws ParseException{
    List/*<Node>*/ branches=new ArrayList/*<Node>*/();
    branches.add(parseSequence());
    while(token.getSymbolID()==BAR){
      take();
      branches.add(parseSequence());
    }
    // A single branch is returned as is, so a SelectiveExpression always has at least two
    // operands.
    return branches.size()==1?(Node)branches.get(0):create(SELECTIVE_EXPRESSION,branches);
  }
  
  private Node parseSequence()throws ParseException{
    List/*<Node>*/ items=new ArrayList/*<Node>*/();
    for(
      int id;
      (id=token.getSymbolID())==IDENTIFIER||id==STRING||id==LEFT_PAREN||id==LEFT_BRACE;
    ){
      items.add(parsePostfix());
    }
    // Zero items still create an empty SequentialExpression, which is how an empty alternative
    // like the last one in (B | ) is represented; one item is returned unwrapped.
    return items.size()==1?(Node)items.get(0):create(SEQUENTIAL_EXPRESSION,items);
  }
  
  private Node parsePostfix()throws ParseException{
    Node result=parsePrimary();
    for(;;){
      // Postfixes apply left to right and may repeat, so X+:a: wraps X in a PlusExpression and
      // that in a LabeledExpression.
      if(token.getSymbolID()==PLUS){
        take();
        result=create(PLUS_EXPRESSION,Collections.singletonList(result));
      }else if(token.getSymbolID()==COLON){
        take();
        // In ":a:b:" the colon that closes a also opens b, when b follows it with no space.
        for(Token colon=null;colon==null||token.getSymbolID()==IDENTIFIER&&adjacent(colon,token);){
          Token label=expect(IDENTIFIER);
          colon=expect(COLON);
          // The labels self and embed pick their own node kinds, every other label gives a
          // LabeledExpression, and all three keep the label token as the second child.
          int symbolID=
            label.getImage().equals("self")?RESTRICTOR_EXPRESSION:
            label.getImage().equals("embed")?EMBED_EXPRESSION:
            LABELED_EXPRESSION;
          result=create(symbolID,Arrays.asList(new Node[]{result,label}));
        }
      }else{
        return result;
      }
    }
  }
  
  private Node parsePrimary()throws ParseException{
    Node result;
    switch(token.getSymbolID()){
      case IDENTIFIER:
        // An identifier becomes two nested nodes: the token in a SymbolName inside an
        // IdentifierExpression.
        Node name=create(SYMBOL_NAME,Collections.singletonList(take()));
        return create(IDENTIFIER_EXPRESSION,Collections.singletonList(name));
      case STRING:
        return create(STRING_EXPRESSION,Collections.singletonList(take()));
      case LEFT_PAREN:
        // Parentheses only group and add no node of their own, so (B) yields the same tree as B.
        take();
        result=parseExpression();
        expect(RIGHT_PAREN);
        return result;
      // parseSequence calls in only on the four starting tokens, so the remaining case is '{';
      // braces hold one type definition, where an alias is not allowed.
      default://LEFT_BRACE
        take();
        result=create(INLINE_EXPRESSION,Collections.singletonList(parseDefinition(false)));
        expect(RIGHT_BRACE);
        return result;
    }
  }
  
  private static boolean adjacent(Token first,Token second){
    // Two tokens touch when they share a line and the second starts at the first's column plus the
    // length of its text as written.
    return first.line==second.line&&
      first.column+first.originalImage.length()==second.column;
  }
  
  private Node create(int symbolID,List/*<Node>*/ children){
    // All node creation passes through here to the overridable createNode.
    return createNode(symbolID,new NodeInitializationParameters(children));
  }
  
  private Token take()throws ParseException{
    // Returns the consumed token and fetches the next, so a lexer error surfaces one token ahead
    // of the parser's current point.
    Token result=token;
    token=lexer.next();
    return result;
  }
  
  private Token expect(int symbolID)throws ParseException{
    if(token.getSymbolID()!=symbolID)
      throw new ParseException(
        (symbolID==IDENTIFIER?"an identifier":"\""+PUNCTUATION.charAt(symbolID-COLON)+"\"")+
        " expected but found "+token,
        token
      );
    return take();
  }
}
