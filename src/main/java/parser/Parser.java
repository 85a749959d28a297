/*
 * Specializes the generated grammar parser so that the tree Main walks holds only the shapes it
 * renders. Inline expressions become nodes that act as identifier references to their own type
 * definition. Restrictor, label and embed wrappers are replaced by their operands. The lexer
 * decodes Unicode escapes and rejects identifiers that are not valid Java identifiers.
 */
package parser;

import java.util.Collections;

public class Parser extends Syntax{
  
  /**
   * Each node is built here as the tree is assembled, so the unwrapping below means parents
   * receive the inner operand in place of the wrapper.
   */
  protected Node createNode(int symbolID,NodeInitializationParameters parameters){
    switch(symbolID){
      case INLINE_EXPRESSION:
        return new InlineExpressionReplacement(parameters);
      default:
        {
          Node result=super.createNode(symbolID,parameters,true);
          if(result instanceof RestrictorExpression){//:self:などを除去します。
            return ((RestrictorExpression)result).operand();
          }else if(result instanceof LabeledExpression){//:label:を除去します。
            return ((LabeledExpression)result).operand();
          }else if(result instanceof EmbedExpression){//:embed:を除去します。
            return ((EmbedExpression)result).operand();
          }
          return result;
        }
    }
  }
  
  protected LexicalAnalyzer createLexicalAnalyzer(
    final String sourceName,
    final CharSequence text,
    final int tabStop
  )throws ParseException{
    return
      new Default.LexicalAnalyzer(sourceName,text,tabStop){
        // Reads characters with Unicode escapes decoded, so an escape sequence counts as one
        // character.
        protected char nextChar()throws ParseException{
          return super.nextUnicodeEscapedChar();
        }
        public Token next()throws ParseException{
          Token result=super.next();
          if(result.getSymbolID()==IDENTIFIER){
            String image=result.getImage();
            int i;
            for(i=0;i<image.length();i++){
              char ch=image.charAt(i);
              if(i==0?Character.isJavaIdentifierStart(ch):Character.isJavaIdentifierPart(ch))
                ;//ok
              else
                break;
            }
            if(i<image.length())
              throw new ParseException(
                "The "+i+"th letter \\u"+Integer.toHexString(image.charAt(i))+
                " of the token "+result+" cannot be used.",
                result
              );
            else
              return result;
          }
          return result;
        }
      };
  }
  
  /**
   * Implementing IdentifierExpression makes Main print an inline expression as a link to its type
   * definition's anchor.
   */
  private class InlineExpressionReplacement extends Default.InlineExpression implements IdentifierExpression{
    private final SymbolName name=new SymbolNameReplacement();
    public InlineExpressionReplacement(NodeInitializationParameters parameters){
      super(parameters,true);
    }
    public SymbolName name(){
      return name;
    }
    private class SymbolNameReplacement extends Default.Node implements SymbolName{
      public SymbolNameReplacement(){
        super(Collections.EMPTY_LIST);
      }
      /**
       * The name is taken from the enclosing type definition's identifier, so the link uses that
       * definition's name.
       */
      public Token identifier(){
        return InlineExpressionReplacement.this.typeDefinition().identifier();
      }
    }
  }
}
