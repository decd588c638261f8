/*
 * Wraps a JLine terminal and line reader to serve the console: reading SQL commands with history,
 * highlighting and completion, reading plain input, reading piped stdin, and clearing the screen.
 * It also exposes terminal size and settings for editor mode, bell style and clear position. The
 * constructor builds either the system terminal or one over the given streams. It then builds the
 * reader around the shared parser, highlighter and history, forces VI mode and attaches widgets
 * and history. setScriptRunnerContext creates the completers and the status bar, so it must run
 * before registerStatusBarComponent or clearScreen, which both use that status bar.
 */
package oracle.dbtools.raptor.console.impl;

import java.io.BufferedReader;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.Buffer;
import org.jline.reader.Completer;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReader.Option;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.ParsedLine;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.LineReaderImpl;
import org.jline.reader.impl.ReaderUtils;
import org.jline.reader.impl.completer.AggregateCompleter;
import org.jline.terminal.Terminal;
import org.jline.terminal.Terminal.Signal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.InfoCmp;
import org.jline.utils.Status;
import org.jline.utils.InfoCmp.Capability;
import org.jline.utils.InputStreamReader;
import org.jline.utils.Log;

/** Interface to the console that supports most console related operations, such as reading commands and input,
 *  handling history and getting some screen/terminal information.
 */
public class SqlclConsole implements ConsoleService {
    
    /**
     * Name of the reader variable holding the default clear-screen position as an enum name; an
     * empty value means no position.
     */
    public static final String CLEAR_SCREEN_POSITION = "clear-screen-position";
    
    /**
     * Shared with the reader; readInput switches it off for the duration of a read, and
     * createCommand takes its pending item to link audits.
     */
    private SqlclHistory history;
    private SqlclHighlighter highlighter;
    private Terminal terminal;
    /**
     * Kept as LineReaderImpl because later code uses its buffer, key maps, widgets map and
     * redrawLine.
     */
    private LineReaderImpl reader;
    private SqlclWidgets widgets;
    private SqlclStatusBar statusBar;
    /**
     * Fixed at construction: true for a stream-backed console, and for the system console only
     * when System.console() returns a console.
     */
    private final boolean interactive;
    private final boolean system;
    /**
     * Looked up on every INT signal, so it may be set or replaced at any time; while null, the
     * signal does nothing.
     */
    private Runnable interruptHandler;
    /**
     * Null disables the copy; otherwise readCommand clears it before adding the new lines.
     */
    private IBuffer buffer; //Receives the lines of each command that is read
    
    /**
     * Collects the app name and streams and passes them unchanged to the constructor, so leaving
     * both streams unset yields the system console.
     */
    public static class SqlclConsoleBuilder implements Builder {
        
        /**
         * Used as the reader's app name when name is never called.
         */
        private String name = "Default";
        private InputStream input;
        private OutputStream output;
        
        @Override
        public SqlclConsoleBuilder name(String name) {
            this.name = name;            
            return this;
        }
        
        @Override
        public SqlclConsoleBuilder streams(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
            return this;
        }
        
        @Override
        public SqlclConsole build() {
            return new SqlclConsole(name, input, output);
        }
    }
    
    /**
     * Create a console for the app fiven by {@code name}. If neither input nor
     * output streams are provided, the system console is returned.
     */
    private SqlclConsole(String name, InputStream input, OutputStream output) {
        //SQL History is persisted via history service                 
        final boolean noStreams = (input == null) && (output == null);        
        try {
            //If input/ouput streams are provided then by definition the console is not interactive and
            //not the system console (i.e. corresponding to java.lang.Console)
            this.system = noStreams;
            // Worked cases: with streams, system is false so interactive is true; with no streams,
            // interactive follows System.console(), being false when the JVM has no console.
            this.interactive = !system  || System.console() != null;
            SqlclParser parser = new SqlclParser();
            this.highlighter = new SqlclHighlighter();
            this.history = new SqlclHistory();
            //As per documentation of System.console: We create the system console when interactive mode is requested
            //or we are not attached to anything like input stream, output stream    
            if (system) {
                // A non-interactive system terminal is built paused, so it does not start reading
                // input until pause(false) resumes it.
                this.terminal = TerminalBuilder.builder()
                                               .type(getTerminalType())
                                               .system(true)
                                               .paused(!interactive)
                                               .build();                
            } else {
                // Reads from and writes to only the supplied streams, never the process console.
                this.terminal = TerminalBuilder.builder()
                                               .system(false)
                                               .streams(input, output)
                                               .build();           
            }
            // The handler lambda reads the field at signal time, so setInterruptHandler takes
            // effect without re-registering.
            terminal.handle(Signal.INT, signal -> {
                if (interruptHandler != null) {
                    interruptHandler.run();
                }
            });
            // Only logged; construction continues with the terminal in whatever state it was
            // built.
            if (!interactive && !terminal.canPauseResume()) {
                Log.warn("terminal cannot be created paused");
            }
            // The cast matches the reader's concrete type used later. The history file comes from
            // the console.history.file system property. The trace consumer is stored as a reader
            // variable named ConsoleTracer for code that reads reader variables.
            this.reader = (LineReaderImpl)LineReaderBuilder.builder()
                    .terminal(terminal)
                    .appName(name)
                    .parser(parser)
                    .highlighter(highlighter)
                    .history(history)
                    .option(Option.HISTORY_INCREMENTAL, true) //Use incremental history handling
                    .option(Option.HISTORY_IGNORE_SPACE, false) /*For a multi-line we might want to start with ' ', although unlikely as we want to start with e.g. 'select' */ 
                    .option(Option.HISTORY_IGNORE_DUPS, true) 
                    .option(Option.DISABLE_EVENT_EXPANSION, true) //History expansion using ! is disabled
                    .option(Option.DISABLE_HIGHLIGHTER, false) //The highlighter service can also be disabled on a per use basis
                    .variable(LineReader.SECONDARY_PROMPT_PATTERN, "%5P %C%* ") //Configure secondary prompt e.g. 1_ *
                    .variable(LineReader.FEATURES_MAX_BUFFER_SIZE, "5000")
                    .variable(LineReader.HISTORY_FILE, System.getProperty("console.history.file")) 
                    .variable("ConsoleTracer", (Consumer<String>) this::trace) 
                    .build();
            //Force VI as default editor mode
            this.doSetDefaultEditMode(Editor.VI);
            //Register widgets
            this.widgets = new SqlclWidgets(this);
            // Needs both the built reader and the widgets, so it must stay after both are created;
            // the parser gets the reader's live buffer, not a copy of its text.
            parser.jLineBuffer(reader.getBuffer()).widgets(widgets);          
            //Configure history and highlighter support
            history.highlighterService(highlighter);            
            // Attached after the highlighter is set so history can use it from the start.
            history.attach(reader);
        } catch (IOException e) {
            // Terminal creation throws a checked IOException, which the builder's build method
            // cannot pass on, so it is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
    
    @Override
    public void close() throws IOException {
        // The field is nulled and nothing reopens the terminal, so close must be the last call on
        // this console.
        terminal.close();
        terminal = null;
    }

    /* MAIN READERS FOR COMMAND, INPUT */
    @Override
    public Command readCommand() {                
        // Every readCommand overload differs only in the readLine arguments given to the shared
        // retry helper.
        return readCommand(() -> reader.readLine());
    }

    @Override
    public Command readCommand(Character mask) {
        return readCommand(() -> reader.readLine(mask));
    }
    
    @Override
    public Command readCommand(String prompt) {        
        return readCommand(() -> reader.readLine(prompt));
    }
    
    @Override
    public Command readCommand(String prompt, Character mask) {
        return readCommand(() -> reader.readLine(prompt, mask));
    }
    
    @Override
    public Command readCommand(String prompt, String buffer) {
        // Passes a null mask so the text stays visible, with buffer pre-filled as editable text
        // after the prompt.
        return readCommand(() -> reader.readLine(prompt, null, buffer));
    }

    @Override
    public Command readCommand(String prompt, Character mask, String buffer) {
        return readCommand(() -> reader.readLine(prompt, mask, buffer));
    }

    @Override
    public String readInput() {
        // Every readInput overload mirrors readCommand but goes through the helper that suspends
        // history and highlighting.
        return readInput(() -> reader.readLine());
    }

    @Override
    public String readInput(Character mask) {
        return readInput(() -> reader.readLine(mask));
    }

    @Override
    public String readInput(String prompt) {        
        return readInput(() -> reader.readLine(prompt));
    }
    
    @Override
    public String readInput(String prompt, Character mask) {
        return readInput(() -> reader.readLine(prompt, mask));
    }
    
    @Override
    public String readInput(String prompt, String buffer) {
        return readInput(() -> reader.readLine(prompt, null, buffer));
    }

    @Override
    public String readInput(String prompt, Character mask, String buffer) {
        return readInput(() -> reader.readLine(prompt, mask, buffer));
    }
    
    @Override
    public boolean interactive() {
        return interactive;
    }

    @Override
    public String readPiped() {
        // Piped text is read only for a non-interactive console. It reads System.in directly until
        // EOF, bypassing the terminal, and decodes it in the terminal's encoding.
        if (interactive()) {
            return null; //Some non interactive stuff is done via STDIN
        }        
        StringBuilder sb = new StringBuilder();
        try {
            // readAllBytes blocks until end of input; on an IOException nothing is appended, so an
            // empty string is returned.
            sb.append(new String(System.in.readAllBytes(), terminal.encoding()));
        } catch (IOException ex) {
            Log.warn("error reading piped input",ex);
        }        
        return sb.toString();
    }

    @Override
    public SqlclHistory getHistoryService() {
        return history;
    }

    @Override
    public SqlclHighlighter getHighlighterService() {
        return highlighter;
    }

    @Override
    public SqlclStatusBar getStatusBarService() {
        // Null until setScriptRunnerContext has run.
        return statusBar;
    }
    
    @Override
    public void setInterruptHandler(Runnable handler) {
        // Replaces any earlier handler; passing null makes INT signals do nothing.
        this.interruptHandler = handler;
    }
    
    @Override
    public void setScriptRunnerContext(ScriptRunnerContext context) {
        // The status bar doubles as the configured flag, so later calls, even with another
        // context, change nothing.
        if (statusBar == null) {
            //Configure services that need the ScriptRunnerContext, i.e. completion and the status bar
            
            //Register filename completer
            Completer fileNameCompleter = new SqlclFileNameCompleter(context);
            Completer sqlclCompleter = new SqlclCompleter(context);
            // Offers candidates from both the SQL completer and the file name completer.
            Completer completer = new AggregateCompleter(sqlclCompleter, fileNameCompleter);
            reader.setCompleter(completer);

            //Register status bar            
            this.statusBar = new SqlclStatusBar(this, context);        
            // it is redrawn with current values at each prompt and after each key
            reader.getWidgets().replaceAll((name, widget) -> () -> {
                // Each widget present now is wrapped to run first, then refresh the status bar,
                // and still return its own result; widgets added later are not wrapped.
                boolean done = widget.apply();
                statusBar.refresh(false);
                return done;
            });
            // The reader runs this callback when a read starts, so the status bar is drawn with
            // the prompt.
            reader.getWidgets().put(LineReader.CALLBACK_INIT, () -> {
                statusBar.refresh(false);
                return true;
            });
        }
    }
    
    @Override
    public void setBuffer(IBuffer buffer) {
        this.buffer = buffer;
    }
    
    @Override
    public void registerStatusBarComponent(StatusBarComponent component) {
        // Relies on the status bar created by setScriptRunnerContext.
        statusBar.register(component);
    }

    @Override
    public boolean clearScreen() {
        return clearScreen(getDefaultClearScreenPosition());
    }

    @Override
    public boolean clearScreen(ClearScreenPosition position) {
        // puts returns false when the terminal lacks the clear_screen capability, which selects
        // the newline fallback below.
        if (terminal.puts(Capability.clear_screen)) {
            if ("windows-conemu".equals(terminal.getType()) && 
                !Boolean.getBoolean("org.jline.terminal.conemu.disable-activate")) {
                //We need to scroll the screen 
                terminal.writer().write("\033[9999E");
            }
            if (position != null) {
                switch(position) {
                // Example: a 40-row terminal with a 2-row status bar puts the cursor at zero-based
                // row 37, column 0. Other positions keep the cursor where the clear left it.
                case BOTTOM:
                    // the prompt goes to the last row above the status bar
                    int statusRows = Status.getExistingStatus(terminal).map(Status::size).orElse(0);
                    terminal.puts(Capability.cursor_address, terminal.getHeight() - 1 - statusRows, 0);
                    break;
                default:
                    break;
                }
            }
        } else {
            // Without a clear capability, the cursor just moves to a fresh line.
            terminal.puts(Capability.carriage_return);
            terminal.writer().write("\n");
        }
        
        //Redraw the current line and the status bar
        reader.redrawLine();
        statusBar.refresh(true);
        // Reports true even when only the fallback newline was written.
        return true;
    }
    
    @Override
    public void pause(boolean pause) {
        if (pause) {
            // Pausing stops the terminal's own input reading; resuming restarts it.
            terminal.pause();
        } else {
            terminal.resume();
        }
    }
    
    @Override
    public boolean canPause() {
        return terminal.canPauseResume();
    }

    @Override
    public int getWidth() {
       return terminal.getWidth(); 
    }
    
    @Override
    public int getHeight() {
        return terminal.getHeight();
    }

    @Override
    public Editor getDefaultEditor() {        
        // Returns EMACS when there is no main map. doSetDefaultEditMode stores the emacs or viins
        // map object itself under main, so an identity match with a named map gives the mode. If
        // several names match, the last one iterated wins.
        String mainKeyMap = "emacs";
        KeyMap<Binding> keyMap = reader.getKeyMaps().get("main");
        if (keyMap != null) {
            for (String name : reader.getKeyMaps().keySet()) {
                if (!name.equals("main") && keyMap == reader.getKeyMaps().get(name)) {
                    mainKeyMap = name;
                }
            }
        }
        // Example: main is the viins object, so mainKeyMap becomes viins and VI is returned; any
        // match other than emacs gives VI.
        return mainKeyMap.equals("emacs") ? Editor.EMACS : Editor.VI;
    }

    @Override
    public void setDefaultEditor(Editor newValue) {
        doSetDefaultEditMode(newValue);
    }

    @Override
    public ClearScreenPosition getDefaultClearScreenPosition() {
        // A missing or empty variable gives null, meaning clearScreen does no repositioning.
        String positionRep = ReaderUtils.getString(reader, CLEAR_SCREEN_POSITION, null);
        if ((positionRep == null) || positionRep.equals("")) {
            return null;
        }
        try {
            // valueOf is case-sensitive; an unknown name yields null instead of an exception.
            return ClearScreenPosition.valueOf(ClearScreenPosition.class, positionRep);
        } catch (IllegalArgumentException ex) {            
            return null;
        }
    }

    @Override
    public void setDefaultClearScreenPosition(ClearScreenPosition newValue) {
        // Stored as the enum name so getDefaultClearScreenPosition reads it back; null is stored
        // as an empty string.
        reader.setVariable(CLEAR_SCREEN_POSITION, newValue == null ? "" : newValue.toString());
    }

    @Override
    public SortedMap<String, String> getKeyMapHelp(KeyMapType keyMapType) {
        String jLineMapName;
        // Any type other than the three VI-related ones falls back to the emacs map.
        switch (keyMapType) {
        case VI_COMMAND:
            jLineMapName = LineReader.VICMD;
            break;
        case VI_INSERT:
            jLineMapName = LineReader.VIINS;
            break;
        case VISUAL:
            jLineMapName = LineReader.VISUAL;
            break;
        case EMACS:
        default:
            jLineMapName = LineReader.EMACS;
            break;
        }
        KeyMapSupplier keyMapSupplier = createKeyMapSupplier();
        SortedMap<String, String> keyMapHelp = new TreeMap<>();
        // The TreeMap sorts entries by translated key sequence; if two entries share a sequence,
        // the later doc replaces the earlier one.
        keyMapSupplier.supply(jLineMapName, entry -> keyMapHelp.put(entry.getTranslatedKeySeq(), entry.getDoc()));
        return keyMapHelp;
    }
    
    @Override
    public BellStyle getBellStyle() {
        BellStyle bellStyle = null;
        // An unset variable counts as off, and lower-casing accepts any case. Unknown text matches
        // no case and returns null. "on" picks VISIBLE or AUDIBLE from the prefer-visible-bell
        // setting.
        switch (ReaderUtils.getString(reader, LineReader.BELL_STYLE, "off").toLowerCase()) {
        case "none":
        case "off":
            bellStyle = BellStyle.OFF;
            break;
        case "audible":
            bellStyle = BellStyle.AUDIBLE;
            break;
        case "visible":
            bellStyle = BellStyle.VISIBLE;
            break;
        case "on":
            bellStyle = ReaderUtils.getBoolean(reader, LineReader.PREFER_VISIBLE_BELL, false) ? 
                        BellStyle.VISIBLE : BellStyle.AUDIBLE;
            break;
        }
        return bellStyle;
    }

    @Override
    public void setBellStyle(BellStyle newValue) {
        String bellStyleRep; 
        switch(newValue) {
        case OFF:
            // OFF is written as "none", which getBellStyle reads back as OFF.
            bellStyleRep = "none";
            break;
        case AUDIBLE:
            bellStyleRep = "audible"; 
            break;            
        case VISIBLE:
            bellStyleRep = "visible";
            break;
        default:
            bellStyleRep = "none";
            break;
        }
        reader.setVariable(LineReader.BELL_STYLE, bellStyleRep); 
    }

    @Override
    public boolean isEventExpansionDisabled() {
        return reader.isSet(Option.DISABLE_EVENT_EXPANSION);
    }

    @Override
    public void setEventExpansionDisabled(boolean newValue) {
        if (newValue) {
            // Sets or unsets the option that disables history expansion with "!".
            reader.setOpt(Option.DISABLE_EVENT_EXPANSION);
        } else {
            reader.unsetOpt(Option.DISABLE_EVENT_EXPANSION);
        }       
    }
         
    public KeyMapSupplier createKeyMapSupplier() { 
        // Creates a fresh supplier on each call, bound to this reader's key maps.
        return new KeyMapSupplier(reader);
    }
    
    public LineReaderImpl getReader() {
        return reader;
    }
    
    public boolean system() {
        return system;
    }
    
    /** Set the default editor mode by an editor value **/
    private void doSetDefaultEditMode(Editor newValue) {
        Map<String,KeyMap<Binding>> keyMap = reader.getKeyMaps();
        // Puts the map object itself, not a copy, under main, which getDefaultEditor relies on; VI
        // selects the insert-mode map.
        keyMap.put(LineReader.MAIN,  newValue == Editor.EMACS ? reader.getKeyMaps().get(LineReader.EMACS) :
                                                                reader.getKeyMaps().get(LineReader.VIINS));
    }
    
    /** Get adequate terminal type (Microsoft specific) */
    private String getTerminalType() throws IOException {
        String terminalType;
        // A throwaway probe terminal, closed by try-with-resources, is used only to learn the
        // detected type.
        try (Terminal testTerminal = TerminalBuilder.builder().system(true).jansi(true).jna(false).exec(false).build()) {
            terminalType = testTerminal.getType();
        }
        // For windows-vtp, the type is renamed and its capabilities are loaded from the class
        // resource sqlcl-windows-vtp.caps, so the real terminal built with that type finds them.
        if ("windows-vtp".equals(terminalType)) { 
            //Use SQLcl's own capabilities for the Windows virtual terminal
            terminalType = "sqlcl-windows-vtp"; 
            InfoCmp.setDefaultInfoCmp(terminalType, loadInfoCmp(terminalType));
        }
        return terminalType;
    }
    
    private String loadInfoCmp(String name) {
        try {
            try (InputStream is = getClass().getResourceAsStream(name + ".caps");
                 BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // Lines are joined with "\n" plus a trailing "\n", whatever line endings the
                // resource uses.
                return br.lines().collect(Collectors.joining("\n", "", "\n")); 
            }
        } catch (IOException e) {
            // Rethrown as IOError, which is unchecked, so getTerminalType need not declare it.
            throw new IOError(e);
        }
    }
    
    /** Helper method to read multi-line command */
    private ConsoleService.Command readCommand(Supplier<String> lineSupplier) {
        String line;
        // Loops until a line is read: an interrupt flushes the terminal and retries, any other
        // exception is logged and retried, and only end of input returns null.
        do {
            try {
                Runtime.getRuntime().gc();
                line = lineSupplier.get();
                break;
            } catch (UserInterruptException ex) {
                //Interrupted: flush and read again
                terminal.flush();
            } catch (EndOfFileException ex) {
                return null; //Exit when nothing to read, i.e. EOF
            } catch (Exception ex) {
                //Log any other error and read again
                Log.error(ex);
            }
        } while (true);         
        // Must follow the read directly, since createCommand captures the reader's current parsed
        // line and the history's pending item.
        ConsoleService.Command cmd = createCommand(line);
        if (buffer != null) {
            buffer.clear();
            // The buffer receives completed lines. Example: "begin null; end;" parsed as PL/SQL
            // with no terminator gives two lines, "begin null; end;" and "/".
            for (String multiLineItem : cmd.multiLine()) {
                buffer.add(multiLineItem);
            }
        }
        return cmd;
    }

    private String readInput(Supplier<String> lineSupplier) {
        String line;
        // Saved so the finally block can restore them on every path, including a rethrown end of
        // input.
        boolean historyDisabled = history.isDisabled();
        boolean syntaxHighlightingEnabled = highlighter.isEnabled();
        try {
            //Input is not persisted from editor
            history.setDisabled(true);
            highlighter.setEnabled(false);
            // Sets the reader option as well as the highlighter flag; the finally block always
            // unsets the option.
            reader.setOpt(Option.DISABLE_HIGHLIGHTER);
            do {
                try {
                    line = lineSupplier.get();
                    break;
                } catch (EndOfFileException ex) {
                    //Exit when nothing to read, i.e. EOF, but we return the read input
                    Buffer jlineBuffer = reader.getBuffer();
                    // When end of input arrives with typed text in the buffer, that text is
                    // returned and the buffer emptied.
                    if (jlineBuffer.length() > 0) {
                        line = jlineBuffer.toString();
                        jlineBuffer.clear();
                        break; 
                    }
                    // Unlike readCommand, which returns null, an end of input with nothing typed
                    // is passed on to the caller.
                    throw ex; //Pass on when nothign to read, i.e. exit
                } catch (UserInterruptException ex) {
                    // An interrupt yields empty input; the finally block still restores history
                    // and highlighting.
                    return ""; //No input when interrupted
                } catch (Exception ex) {
                    //Log any other error and return no input
                    Log.error(ex);
                    // Other errors are logged and count as empty input, not a retry.
                    line = "";
                    break;
                }
            } while (true);   
        } finally {
            //Restore history and highlighting
            history.setDisabled(historyDisabled);
            highlighter.setEnabled(syntaxHighlightingEnabled);
            reader.unsetOpt(Option.DISABLE_HIGHLIGHTER);
        }
        return line;
    }

    private ConsoleService.Command createCommand(final String line) {
        // Taken once at creation; the pending item's UUID ties the later onComplete audit to the
        // history entry.
        ParsedLine parsedLine = reader.getParsedLine();
        HistoryItem pendingItem = history.getPendingItem();
        UUID historyUuid = pendingItem != null ? pendingItem.uuid() : null;
        return new ConsoleService.Command() {
            @Override
            public String line() {
                return line;
            }
            @Override
            public String completedLine() {
                // Recomputed by parsing on every call, and multiLine calls it, so each call parses
                // again.
                String completedLine = line;
                // need to call the parser to see if there is a statement terminator issue
                // stored procedures need to have a '\n/'
                // most other DML statements need to have ';' like sqlplus
                ISQLCommand cmd = ParseUtil.parseLast(line);
                // Only an unterminated statement is changed. Example: "select * from dual" parsed
                // as SQL becomes "select * from dual;", PL/SQL gets "\n/", and other types stay as
                // they are.
                if (cmd != null && (cmd.getStatementTerminator() == null || cmd.getStatementTerminator().isEmpty())) {
                	if ( cmd.getStmtType() == StmtType.G_C_SQL) {
                		completedLine += ";";
                	} else if ( cmd.getStmtType() == StmtType.G_C_PLSQL) {
                		completedLine += "\n/";
                	} 
                }
                return completedLine;
            }
            @Override
            public List<String> multiLine() {
                // Splits on LF or CRLF; String.split drops trailing empty strings, and
                // Arrays.asList returns a fixed-size list.
                String[] multiLine = completedLine().split("\\r?\\n");
                return Arrays.asList(multiLine);
            }
            @Override
            public List<String> words() {
                return parsedLine.words();
            }
            @Override
            public void onComplete(long durationMillis, boolean successful) {
                // keep audit
                if (historyUuid != null) {
                    // Nothing is recorded when the read had no pending history item.
                    history.addAudit(historyUuid, durationMillis, successful);
                }
            }
            
        };
    }
    
    private void trace(String event) {
        // Logs the event followed by "[edit]" while the widgets report editing, otherwise "[]";
        // the reader reaches it through the ConsoleTracer variable.
        Log.info(event + " -> [" + (widgets.isEditing() ? "edit" : "") + "]");    
    }
    
}
