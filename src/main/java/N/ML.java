/*
 * Runs a book reader. At start it builds a chapter list by asking the reader canvas for the title
 * of resource "/1", "/2" and so on, then shows a splash canvas if one loads, or the list if not. A
 * single command handler serves the chapter list, the help, about, settings and info forms, and
 * the search box, telling them apart by the displayable and its title. Settings are read from and
 * written back to the static fields of I. All interface strings come from I.texts through Text.
 */
package N;

import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {
  public final boolean isColor=true;
  public final boolean isLight=false;
  public final boolean bPr=true;
  public final boolean bImg=false;
  /**
   * Created during field initialisation, before the constructor body runs, with this MIDlet as its
   * owner.
   */
  private BS reader=new BS(this);
  public String lastText="";
  private int lastConstraints=TextField.ANY;
  private Display display;
  public final List ChapterList=new List(Text(0),List.IMPLICIT);
  private final Command selectCmd=new Command(Text(1),Command.SCREEN,1) ,settingsCmd=new Command(Text(2),Command.SCREEN,2) ,helpCmd=new Command(Text(3),Command.SCREEN,3) ,aboutCmd=new Command(Text(4),Command.SCREEN,4) ,exitCmd=new Command(Text(5),Command.BACK,1) ,findCmd=new Command(Text(6),Command.OK,1) ,backCmd=new Command(Text(7),Command.BACK,1);

  public ML()
  {
    display=Display.getDisplay(this);
  }

  /** The microlet is starting up */
  public void startApp()
  {
    // On resume after pauseApp the current screen is not null, so the list is built only once and
    // its entries are not duplicated.
    Displayable disp=display.getCurrent();
    if( disp==null )
    {
      // Titles are read from "/1" upward. The first one that throws ends the loop, and the loop
      // never reads past "/255".
      int i=1;
      while( i<=255 ){
        try{
          ChapterList.append(reader.ReadTitle("/"+Integer.toString(i++)),null);
          // Because i was already incremented, i==2 holds only after the first title succeeds, so
          // the select command is added at most once.
          if( i==2 ) ChapterList.addCommand(selectCmd);
        }catch(Exception e){break;}
      }
      ChapterList.addCommand(exitCmd);
      ChapterList.addCommand(settingsCmd);
      ChapterList.addCommand(helpCmd);
      ChapterList.addCommand(aboutCmd);
      ChapterList.setCommandListener(this);
      // i>2 means at least one chapter exists, as i also counts the name that failed; reader.chapter
      // must be a valid list index.
      if( i>2 ) ChapterList.setSelectedIndex(reader.chapter,true);
      disp=ChapterList;
      try{
       // Loading by class name means the app still runs when no splash class exists, since any
       // failure leaves the list as the screen.
       Canvas splash=(Canvas)Class.forName("N.Splash").newInstance();
       // заставка получает ссылки на мидлет и список глав через equals
       splash.equals(this);
       splash.equals(ChapterList);
       disp=splash;
      }catch(Exception e){}
    }
    display.setCurrent(disp);
  }

  /**
   * Zeroing autoScroll while paused stops automatic scrolling.
   */
  public void pauseApp(){reader.autoScroll=0;}
  public void destroyApp(boolean Mandatory) {reader.stop();}
  void exitRequested() {destroyApp(false); notifyDestroyed();}

  public void commandAction(Command command,Displayable displayable)
  {
    if( displayable==ChapterList ){
      if ( command==selectCmd||command==List.SELECT_COMMAND)
      {
        display.setCurrent(reader);
        // List index 0 opens chapter "1", matching the names read in startApp.
        reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
      }else if ( command==exitCmd )
        exitRequested();
      else if ( command==helpCmd||command==aboutCmd ){
        Form form=new Form(command.getLabel());
        if( command==aboutCmd )
          form.append(Text(40)+Text(41).trim()+Text(42));
        else
          form.append(Text(43));
        display.setCurrent(form);
        form.addCommand(backCmd);
        form.setCommandListener(this);
      }else if ( command==settingsCmd ){
        Form form=new Form(command.getLabel());
        ChoiceGroup c;
        c=new ChoiceGroup(Text(18),Choice.EXCLUSIVE,new String[]{Text(19),Text(20),Text(21),Text(22)},null);
        // The two low bits of displayFlags pick the font. For the default 0x41 that is 1, the
        // second size.
        form.append(c); c.setSelectedIndex((I.displayFlags)&3,true);
        c=new ChoiceGroup(null,Choice.EXCLUSIVE,new String[]{"0°","+90°","-90°"},null);
        // Bits 3 and 4 pick the rotation. For 0x41, (0x41>>3)&3 is 0, which is 0°.
        form.append(c); c.setSelectedIndex((I.displayFlags>>3)&3,true);
        c=new ChoiceGroup(null,Choice.MULTIPLE,new String[]{Text(23),Text(39),Text(24)},null);
        // Item order here is bold, alignment (0x80), then always-on light (lightFlags bit 2), and
        // the save code reads the same indexes.
        form.append(c); c.setSelectedIndex(0,(I.displayFlags&4)!=0); c.setSelectedIndex(2,(I.lightFlags&2)!=0); c.setSelectedIndex(1,(I.displayFlags&0x80)!=0);
        c=new ChoiceGroup(Text(25),Choice.MULTIPLE,new String[]{Text(26),Text(27),Text(28)},null);
        form.append(c); c.setSelectedIndex(0,(I.lightFlags&1)!=0); c.setSelectedIndex(1,I.vibration!=0); c.setSelectedIndex(2,(I.styleFlags&4)!=0);
        c=new ChoiceGroup(Text(29),Choice.EXCLUSIVE,new String[]{Text(30),Text(31)},null);
        form.append(c); c.setSelectedIndex(I.hyphenation,true);
        form.append(new TextField(Text(32),Integer.toHexString(I.colorForeground).toUpperCase(),6,TextField.EMAILADDR));
        form.append(new TextField(null,Integer.toHexString(I.colorBackground).toUpperCase(),6,TextField.EMAILADDR));
        form.append(new TextField(Text(33),Integer.toString(I.brightness),3,TextField.NUMERIC));

        display.setCurrent(form);
        form.addCommand(backCmd);
        form.setCommandListener(this);
      }
    }
    else if( ((Screen)displayable).getTitle()==findCmd.getLabel() ){
      if( command==findCmd ){
        TextBox textBox=(TextBox)displayable;
        // Text and input constraints are kept so the next searchDialog opens with them.
        lastText=textBox.getString();
        lastConstraints=textBox.getConstraints();
        textBox.setString(Text(10));
      }
      display.setCurrent(reader);
      // Back also returns to the reader, but a search runs only for the find command with a
      // non-empty string.
      if( command==findCmd && lastText.length()>0 )
        reader.findText(lastText);
    }else if( command==backCmd ){
      // The info form goes back to the reader. Every other form goes back to the chapter list.
      if( ((Screen)displayable).getTitle().equals(Text(12)) )
        display.setCurrent(reader);
      else{
        if( ((Form)displayable).getTitle()==settingsCmd.getLabel() ){
          Form form=(Form)displayable;
          // Form items are read by position, so this order must match how the settings form was
          // built: 0 font, 1 rotation, 2 style, 3 autoscroll, 4 hyphenation, 5 and 6 colours, 7
          // brightness.
          ChoiceGroup fontGroup=(ChoiceGroup)form.get(0),styleGroup=(ChoiceGroup)form.get(2),autoScrollGroup=(ChoiceGroup)form.get(3),hyphenationGroup=(ChoiceGroup)form.get(4);
          // displayFlags is rebuilt from scratch, so bits not set here are dropped. Example: font
          // 2, bold, +90° and alignment give 2+4, then |1<<3|0x80, which is 0x8E.
          I.displayFlags=(byte)((fontGroup.getSelectedIndex()&3)+(styleGroup.isSelected(0)?4:0));
          I.displayFlags|=((ChoiceGroup)form.get(1)).getSelectedIndex()<<3|(styleGroup.isSelected(1)?0x80:0);
          I.lightFlags=(byte)((autoScrollGroup.isSelected(0)?1:0)+(styleGroup.isSelected(2)?2:0));
          I.vibration=(byte)(autoScrollGroup.isSelected(1)?1:0);
          // Only bit 4 of styleFlags changes here, so the time-zone bit 0x20 is kept.
          if( autoScrollGroup.isSelected(2) ) I.styleFlags|=4; else I.styleFlags&=~4;
          I.hyphenation=(byte)hyphenationGroup.getSelectedIndex();
          // A bad entry stops the parsing. Fields parsed before it keep their new values, and the
          // rest keep their old ones. Brightness is capped at 100, so "250" is stored as 100.
          try{
            I.colorForeground=Integer.parseInt(((TextField)form.get(5)).getString(),16);
            I.colorBackground=Integer.parseInt(((TextField)form.get(6)).getString(),16);
            I.brightness=(byte)Math.min(100,Integer.parseInt(((TextField)form.get(7)).getString()));
          }catch(NumberFormatException e){}
        }
        display.setCurrent(ChapterList);
      }
    }
  }

  public void searchDialog(){
    // The search box reopens with the last text and constraints, with a limit of 100 characters.
    TextBox textBox=new TextBox(findCmd.getLabel(),lastText,100,lastConstraints);
    display.setCurrent(textBox);
    textBox.addCommand(findCmd);
    textBox.addCommand(backCmd);
    textBox.setCommandListener(this);
  }
  public void Next(){
    // At the last chapter the app exits. Otherwise the reader is stopped before the next chapter
    // is selected and opened.
    int i=ChapterList.getSelectedIndex()+1;
    if( i<ChapterList.size() ){
     reader.stop();
     ChapterList.setSelectedIndex(i,true);
     reader.ShowBook(Integer.toString(i+1));
    }else{
      exitRequested();
    }
  }
  public void InfoDialog(int line, int lineCount, int textLength, int delay, int linesPerScreen){
    Form form=new Form(Text(12));
    // Minutes since midnight. The raw zone offset, which has no daylight saving, is added unless
    // bit 0x20 is set. Example: 13:05 gives 785.
    long date=(System.currentTimeMillis()+((I.styleFlags&0x20)==0?TimeZone.getDefault().getRawOffset():0))/60000%1440;
    // Integer math, and linesPerScreen must be nonzero. With delay=2000, lineCount-line=300 and
    // linesPerScreen=10, this gives 60 seconds.
    long left=delay*(lineCount-line)/linesPerScreen/1000;
    // Dividing by lineCount-1 makes the last position show 100%. Minutes are always printed as two
    // digits.
    form.append(Text(13)+date/60+":"+(date%60)/10+(date%60)%10+Text(14)+line+" ("+(lineCount>1?100*line/(lineCount-1):0)+Text(15)+lineCount+" ("+textLength+Text(37)+left/3600+":"+left%3600/60+":"+left%60+"\n"+Text(25)+":\n  "+delay+" ms");
    display.setCurrent(form);
    form.addCommand(backCmd);
    form.setCommandListener(this);
  }
  public static String Text(int index){
    int prev=0, pos=-1;
    while( index-->=0 ) if( (pos=I.texts.indexOf('|',prev=pos+1))==-1 ) break;
      return pos==-1?"":I.texts.substring(prev,pos);
  }
}
