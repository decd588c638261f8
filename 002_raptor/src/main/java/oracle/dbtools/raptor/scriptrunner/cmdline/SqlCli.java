/*
 * Starts the SQLcl command line and runs its read and execute loop. main builds a SqlCli, whose
 * constructor parses the options and sets up logging. runSqlcl then calls initSqlcl, which
 * registers command listeners, builds the ScriptRunnerContext, prints the banner or help, connects
 * or runs login scripts, and runs any script named on the command line. After start-up, an
 * interactive console is read one command at a time: numbered lines and blank buffers are handled
 * here, and everything else is split into statements and run through processLine on a shared
 * ScriptExecutor, while piped input runs as one block. The fields _ctx, _runner, _conn and _buffer
 * are shared across these steps, and shutdown goes through handleCloseDown and then handleExit,
 * which ends the JVM.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.cmdline.DataCommands;
import oracle.dbtools.commands.NetCommands;
import oracle.dbtools.common.utils.DBUrlStreamHandler;
import oracle.dbtools.common.utils.StringUtils;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.extension.SQLCLServices;
import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.StatusBarService;
import oracle.dbtools.raptor.format.ANSIConsoleFormatter;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ICommandHistory;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLPLUS;
import oracle.dbtools.raptor.newscriptrunner.SQLPlusProviderForSQLPATH;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.SqlParserProvider;
import oracle.dbtools.raptor.newscriptrunner.commands.ApexCmd;
import oracle.dbtools.raptor.newscriptrunner.commands.Info;
import oracle.dbtools.raptor.newscriptrunner.commands.SetAppinfo;
import oracle.dbtools.raptor.newscriptrunner.commands.SetExitCommit;
import oracle.dbtools.raptor.newscriptrunner.commands.SetTNSAdmin;
import oracle.dbtools.raptor.newscriptrunner.commands.alias.Aliases;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowLogin;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowRegistry;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleClearScreen;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleReader;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Buffer;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.EditCommand;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.SetColorCommand;
import oracle.dbtools.raptor.scriptrunner.cmdline.handlers.SQLCliMessageHandler;
import oracle.dbtools.raptor.scriptrunner.commands.HelpCmd;
import oracle.dbtools.raptor.scriptrunner.commands.HistoryCommand;
import oracle.dbtools.raptor.scriptrunner.commands.InfoCmd;
import oracle.dbtools.raptor.scriptrunner.commands.NLSLANGListener;
import oracle.dbtools.raptor.scriptrunner.commands.OraDebug;
import oracle.dbtools.raptor.scriptrunner.commands.PromptCmd;
import oracle.dbtools.raptor.scriptrunner.commands.RepeatSQLBufferCmd;
import oracle.dbtools.raptor.scriptrunner.commands.SODACmd;
import oracle.dbtools.raptor.scriptrunner.commands.Set121LongIdentifier;
import oracle.dbtools.raptor.scriptrunner.commands.SetClearScreen;
import oracle.dbtools.raptor.scriptrunner.commands.SetCloudConfig;
import oracle.dbtools.raptor.scriptrunner.commands.SetCodescan;
import oracle.dbtools.raptor.scriptrunner.commands.SetEditFile;
import oracle.dbtools.raptor.scriptrunner.commands.SetEditor;
import oracle.dbtools.raptor.scriptrunner.commands.SetEmbedded;
import oracle.dbtools.raptor.scriptrunner.commands.SetEncoding;
import oracle.dbtools.raptor.scriptrunner.commands.SetHighlighting;
import oracle.dbtools.raptor.scriptrunner.commands.SetHistory;
import oracle.dbtools.raptor.scriptrunner.commands.SetSQLPlusCompatability;
import oracle.dbtools.raptor.scriptrunner.commands.SetSQLPrompt;
import oracle.dbtools.raptor.scriptrunner.commands.SetStatusBar;
import oracle.dbtools.raptor.scriptrunner.commands.SetTime;
import oracle.dbtools.raptor.scriptrunner.commands.SetWallet;
import oracle.dbtools.raptor.scriptrunner.commands.ShowDrivers;
import oracle.dbtools.raptor.scriptrunner.commands.ShowEncoding;
import oracle.dbtools.raptor.scriptrunner.commands.ShowExtensions;
import oracle.dbtools.raptor.scriptrunner.commands.ShowKeyMap;
import oracle.dbtools.raptor.scriptrunner.commands.ShowVersion;
import oracle.dbtools.raptor.scriptrunner.commands.Shutdown;
import oracle.dbtools.raptor.scriptrunner.commands.SshTunnelCommand;
import oracle.dbtools.raptor.scriptrunner.commands.Startup;
import oracle.dbtools.raptor.scriptrunner.commands.editor.AppendCommand;
import oracle.dbtools.raptor.scriptrunner.commands.editor.ChangeCommand;
import oracle.dbtools.raptor.scriptrunner.commands.editor.DelCommand;
import oracle.dbtools.raptor.scriptrunner.commands.editor.GetCommand;
import oracle.dbtools.raptor.scriptrunner.commands.editor.InputCommand;
import oracle.dbtools.raptor.scriptrunner.commands.editor.ListCommand;
import oracle.dbtools.raptor.scriptrunner.commands.editor.Pwd;
import oracle.dbtools.raptor.scriptrunner.commands.editor.SaveCommand;
import oracle.dbtools.raptor.scriptrunner.commands.editor.SetSuffix;
import oracle.dbtools.raptor.scriptrunner.commands.editor.StoreCommand;
import oracle.dbtools.raptor.scriptrunner.commands.rest.RESTCommand;
import oracle.dbtools.raptor.utils.AnsiColorListPrinter;
import oracle.dbtools.raptor.utils.BasicExceptionHandler;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.MessageHandler;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.dbtools.versions.CheckForUpdates;
import oracle.dbtools.versions.SQLclVersion;

import org.fusesource.jansi.AnsiConsole;
import org.fusesource.jansi.AnsiRenderer;

/**
 * Static state (logging, _isCmdLine, productName) applies to the whole process; the instance state
 * is driven by a single runSqlcl call and ends when handleExit calls System.exit.
 */
public class SqlCli {
    
    /**
     * Used by the console builder in main, by SQLPLUS.setProductName in initSqlcl and by the
     * banner and version text, so a change only takes effect if it is made before main builds the
     * console.
     */
    public static String productName = "SQLcl";
    
    /**
     * Connection from the command-line login or from a login script; it stays null under /nolog
     * until a script connects, and it is handed to each ScriptExecutor built for a script.
     */
    private Connection _conn;
    /**
     * Executor for the current or latest work: the start-up script, a login script, or the one
     * processLine creates lazily and reuses for every interactive line; handleInterrupt interrupts
     * it.
     */
    private ScriptExecutor _runner;
    /**
     * Active context; setScriptRunnerContext is the only method that assigns it, and it also
     * attaches the buffer, the prompt and the console service, so replace it only through that
     * method.
     */
    private ScriptRunnerContext _ctx;
    private ConsoleService consoleService;
    /**
     * Latest command read from the console; the history callback reports completion to it, and it
     * reports nothing while this is still null during start-up scripts.
     */
    private ConsoleService.Command command;
    /**
     * SQL buffer shared with the console service and every context; after each command runSqlcl
     * uses its editing state and current line to decide whether to keep or clear it.
     */
    private Buffer _buffer;   
    /**
     * Set on every path of gotoOrChangeLine; runSqlcl then clears the buffer and resets the flag
     * to false.
     */
    private boolean processed = false;
    /**
     * False until the interactive loop begins; until then an interrupt ends the process, and
     * afterwards it interrupts the runner.
     */
    private boolean startupComplete;
   
    /**
     * True only when the constructor set up logging and -verbose was absent; both log helpers
     * write nothing while it is false.
     */
    private static boolean logging = false;
    /**
     * Only main sets this, so it stays false when the class is used without main.
     */
    private static boolean _isCmdLine = false;
    /**
     * Indicates that SqlCli is running in cmd line mode as opposed to embedded use.
     */
    public static boolean isCmdLine() {
        return _isCmdLine;
    }
    
    /**
     * Returns _ctx as last set. runFile replaces it after each script, so callers should read it
     * again rather than keep an earlier result.
     */
    protected ScriptRunnerContext getScriptRunnerContext() {
        return _ctx;
    }        
    
    /**
     * Runs once, from runSqlcl, before any command is read. Order matters here. Listeners and
     * services are registered before the context is built, and the buffer must exist before
     * processOptions attaches it. Options are checked before anything connects. A bad option or
     * -version ends the process inside handleExit, while -help prints its text and returns.
     */
    private void initSqlcl(ConsoleService consoleService) throws Exception {
        
        this.consoleService = consoleService;
        // Interrupts go to handleInterrupt, which ends the process while start-up is unfinished.
        this.consoleService.setInterruptHandler(() -> handleInterrupt());
        // The hooks are registered first, so history and aliases are saved even when start-up ends
        // in one of the System.exit calls below.
        addShutdownHooks();
        // Set default exception and message handler
        ExceptionHandler.setHandler(new BasicExceptionHandler());
        MessageHandler.setHandler(new SQLCliMessageHandler());
        FormatRegistry.setLineTerminator(System.getProperty("line.separator"));
        SQLCliHelper.setDefaultScriptRunnerProperies();
		// Result set output on the command line has no row limit.
		ResultSetFormatter.setMaxLines(Integer.MAX_VALUE);       
        // Each listener pairs a command class with the statement subtype it handles. They must all
        // be in place before handleLoginSql and handleAtFiles execute commands near the end of
        // this method.
        CommandRegistry.addListener(SetEditFile.class, SQLCommand.StmtSubType.G_S_SET_EDITFILE); // register this as a command found listener
        CommandRegistry.addListener(HistoryCommand.class, SQLCommand.StmtSubType.G_S_HISTORY);
        CommandRegistry.addListener(GetCommand.class, SQLCommand.StmtSubType.G_S_GET);
        CommandRegistry.addListener(SaveCommand.class, SQLCommand.StmtSubType.G_S_SAVE);
        CommandRegistry.addListener(StoreCommand.class, SQLCommand.StmtSubType.G_S_STORE);
        CommandRegistry.addListener(ListCommand.class, SQLCommand.StmtSubType.G_S_LIST);
        CommandRegistry.addListener(AppendCommand.class, SQLCommand.StmtSubType.G_S_APPEND);
        CommandRegistry.addListener(ChangeCommand.class, SQLCommand.StmtSubType.G_S_CHANGE);
        CommandRegistry.addListener(DelCommand.class, SQLCommand.StmtSubType.G_S_DEL_PLUS);
        CommandRegistry.addListener(SetEmbedded.class, SQLCommand.StmtSubType.G_S_SET_EMBEDDED);
        CommandRegistry.addListener(SetSuffix.class, SQLCommand.StmtSubType.G_S_SET_SUFFIX);
        CommandRegistry.addListener(SetTime.class, SQLCommand.StmtSubType.G_S_SET_TIME);
        CommandRegistry.addListener(SetClearScreen.class, SQLCommand.StmtSubType.G_S_SET_CLEARSCREEN);
        CommandRegistry.addListener(SetEncoding.class, SQLCommand.StmtSubType.G_S_SET_ENCODING);
        CommandRegistry.addListener(EditCommand.class,SQLCommand.StmtSubType.G_S_EDIT);
        CommandRegistry.addListener(InputCommand.class,SQLCommand.StmtSubType.G_S_INPUT);
        CommandRegistry.addListener(SshTunnelCommand.class,SQLCommand.StmtSubType.G_S_SSHTUNNEL);
        CommandRegistry.addListener(Startup.class,SQLCommand.StmtSubType.G_S_STARTUP);
        CommandRegistry.addListener(Shutdown.class,SQLCommand.StmtSubType.G_S_SHUTDOWN);
        CommandRegistry.addListener(SetColorCommand.class,SQLCommand.StmtSubType.G_S_SET_UNKNOWN);
        CommandRegistry.addListener(SetSQLPlusCompatability.class,SQLCommand.StmtSubType.G_S_SET_SQLCOMPATABILITY);
        CommandRegistry.addListener(SetCodescan.class,SQLCommand.StmtSubType.G_S_SET_CODESCAN);
        CommandRegistry.addListener(SetHistory.class,SQLCommand.StmtSubType.G_S_SET_HISTORY);    
        CommandRegistry.addListener(SetHighlighting.class,SQLCommand.StmtSubType.G_S_SET_HIGHLIGHTING);
        CommandRegistry.addListener(SetStatusBar.class,SQLCommand.StmtSubType.G_S_SET_STATUSBAR);
        CommandRegistry.addListener(SetEditor.class,SQLCommand.StmtSubType.G_S_SET_EDITOR);        
        CommandRegistry.addListener(ShowKeyMap.class,SQLCommand.StmtSubType.G_S_KEYMAP);
        // special for the oradebug command        
        CommandRegistry.addListener(OraDebug.class,SQLCommand.StmtSubType.G_S_ORADEBUG);
        // Force the sqlcli prompt for all sql type 
         CommandRegistry.addForAllStmtsListener(SetSQLPrompt.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
         // This is used to repeat sql
         CommandRegistry.addForAllStmtsListener(RepeatSQLBufferCmd.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
         // Listeners added with addForAllStmtsListener are registered under the all-statements
         // subtype, not under a single command.
         CommandRegistry.addForAllStmtsListener(RESTCommand.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
         CommandRegistry.addForAllStmtsListener(Pwd.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
        // This is for SET EXITCOMMIT
         CommandRegistry.addListener(SetExitCommit.class,SQLCommand.StmtSubType.G_S_SET_EXITCOMMIT);
            CommandRegistry.addListener(Set121LongIdentifier.class,SQLCommand.StmtSubType.G_S_SET_IGNORE_SETTING_MODE);        
        // SHOW VERSION and SHOW DRIVERS
        CommandRegistry.addListener(ShowVersion.class,SQLCommand.StmtSubType.G_S_VERSION);
        CommandRegistry.addListener(ShowDrivers.class,SQLCommand.StmtSubType.G_S_DRIVERS);
            CommandRegistry.addForAllStmtsListener(NLSLANGListener.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);        

            CommandRegistry.addForAllStmtsListener(SetWallet.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);  
            CommandRegistry.addForAllStmtsListener(SetCloudConfig.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);        

         // SET TNS and SHOW TNS
        CommandRegistry.addListener(SetTNSAdmin.class, SQLCommand.StmtSubType.G_S_SET_TNS);
        ShowRegistry.register(SetTNSAdmin.class);
         // register SHOW ENCODING
        ShowRegistry.register(ShowEncoding.class);
        ShowRegistry.register(ShowExtensions.class);        
        NetCommands.registerCommands();
        DataCommands.registerCommands();
        // register all commands for the services
        SQLCLServices.getInstance().registerServices();
        
        setupJLineInCommon();
       //SET SERVER INFORMATION FOR SQLPLUS COMPATABILITY MODE
        SQLPLUS.setProductName(productName);
        // create buffer
        this.consoleService.setBellStyle(ConsoleService.BellStyle.OFF);
        // The buffer has to exist before processOptions below attaches it to the new context. The
        // bell stays off for all of start-up and is set to audible on the last line of this
        // method.
        _buffer = new Buffer();
        this.consoleService.setBuffer(_buffer);         
		// create command history
        ScriptExecutor.setHistory(createCommandHistory());
        // expansion will occur inside of ScriptRunner/ScriptExecutor
        this.consoleService.setEventExpansionDisabled(true);
        // add connect info to config            
        setScriptRunnerContext(processOptions());
        // setup status bar 
        StatusBarService statusBar = this.consoleService.getStatusBarService();
        // Four default components are set, but the status bar is left disabled, so nothing shows
        // until a command enables it.
        statusBar.setDefaultComponents(Arrays.asList(new String[] {"editmode","linecol","username", "dbid"}));
        statusBar.setToDefault();
        statusBar.setEnabled(false);
        // -proxy is only valid with -cloudconfig
        if (!SQLCliOptions.isBadOption() && SQLCliOptions.isOptionUsed("-proxy") && !SQLCliOptions.isOptionUsed("-cloudconfig")) {
            // Flags -proxy as the bad option when it is given without -cloudconfig, unless another
            // option was already flagged, so the check below reports it like any other bad option.
            SQLCliOptions.setBadOption("-proxy");
        } 
        // Bad option: report it, show help and exit
        if(SQLCliOptions.isBadOption()) {
            // In classic mode the bad option text is not written, but the help text still prints.
            if(!getScriptRunnerContext().isSQLPlusClassic()) {
                getScriptRunnerContext().write(SQLCliOptions.getBadOption() + "\n");
            }
            getScriptRunnerContext().setExited(true);   
            // handleExit reads status 1 from this property and ends the process, so control never
            // returns here.
            getScriptRunnerContext().putProperty("script.runner.exit_int", 1);
            handleHelp();
            handleExit(this);
        }
                // -version
        if(SQLCliOptions.isOptionUsed("-version")) {
            // -version prints the version text and exits with status 0 before any connection is
            // tried.
            handleVersion();
            handleExit(this);
        } else if(SQLCliOptions.isOptionUsed("-help")) {
            // -help prints the version and the help but does not exit, unlike -version. No login
            // or script runs, and runSqlcl goes on to its read loop.
            handleVersion();
            handleHelp();
        } else {
                // BANNER ETC
            if ( !SQLCliOptions.isOptionUsed("-silent")) {
                try {
                	// The banner and the update notice are written only when -silent is absent; an
                	// IOException from the flush is ignored.
                	handleBanner();
                	handleUpdates();
					getScriptRunnerContext().getOutputStream().flush();
				} catch (IOException e) {
					
				}
            }
            
            // The console reader gives script commands clear screen, pause and the terminal size
            // through consoleService.
            getScriptRunnerContext().setSQLPlusConsoleReader(createConsoleReader());         
            
            if (!getScriptRunnerContext().isSQLPlusClassic()) {
                // Unless classic mode is on, the terminal's column and row counts become the line
                // size and page size properties.
                setTerminalConstraints(this);
            }
            
            // We always attempt to setup the SQLPATH path
            SQLPLUS.setSqlpathProvider(new SQLPlusProviderForSQLPATH());
          
            // After we have an oracle home and an set sqlpath, we create a dbtool property map
            getScriptRunnerContext().putProperty("script.runner.oraclehomemainthread", TNSHelper.getOracleHome());
            // The SQLPATH provider was installed two statements earlier, so getSqlpathProvider is
            // not null here.
            getScriptRunnerContext().putProperty("script.runner.sqlpathprovidermainthread", SQLPLUS.getSqlpathProvider().getSQLPATHsetting());
        
            
            // The login step (cloud config, then connect or glogin/login.sql) runs before the
            // command-line script, and the exit check runs after both, so a script that exits ends
            // the process before the read loop starts.
            handleLoginSql(getScriptRunnerContext());
            handleAtFiles(getScriptRunnerContext());
            handleExitInAtFiles();
            try {
				getScriptRunnerContext().getOutputStream().flush();
			} catch (IOException e) {
			}
        } 
        // The marker set by getFirstLineOfFile only covers the start-up scripts, so it is removed
        // before any later command runs.
        getScriptRunnerContext().removeProperty("SQLCLI_IGNORE_FIRST_LINE");
        consoleService.setBellStyle(ConsoleService.BellStyle.AUDIBLE);
    }
    
    /** Console commands and list printers used under SQLcl **/
    private void setupJLineInCommon() {
        CommandRegistry.addListener(HelpCmd.class, SQLCommand.StmtSubType.G_S_HELP);
        // Whatever listener is registered for PROMPT is removed, and PromptCmd is added in its
        // place.
        CommandRegistry.removeListener(SQLCommand.StmtSubType.G_S_PROMPT);
        CommandRegistry.addListener(PromptCmd.class, SQLCommand.StmtSubType.G_S_PROMPT);           
        CommandRegistry.addForAllStmtsListener(InfoCmd.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
        CommandRegistry.addForAllStmtsListener(SODACmd.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);       
        // Three separate AnsiColorListPrinter instances are installed, one each for the formatter,
        // APEX and INFO output.
        ANSIConsoleFormatter.setListPrinter(new AnsiColorListPrinter());
        ApexCmd.setListPrinter(new AnsiColorListPrinter());
        Info.setListPrinter(new AnsiColorListPrinter());        
    }
    
    /**
     * Builds the start-up context from the console service and the command-line options.
     * populateContextWithOptions may return a different object, so its result is what gets kept.
     * _buffer must already exist when this runs.
     */
    private ScriptRunnerContext processOptions() throws Exception {
        ScriptRunnerContext context = SQLCliHelper.getCliScriptRunnerContext(consoleService);     
        // this will read attributes for the options and setup the context
        context = SQLCliOptions.populateContextWithOptions(context);
        // lets preset the buffer
        context.setSQLPlusBuffer(_buffer);
        // clear screen defaults to top on the command line
        context.putProperty("sqlcl.clear.screen", "top");
        // Output written through the context goes to System.out through a BufferedOutputStream,
        // which is why the writers in this class flush after writing.
        context.setOutputStreamWrapper(new BufferedOutputStream(System.out));      
        // Only the presence of SQLPLUS_CLASSIC is tested, so any value, even an empty one, turns
        // classic mode on.
        if (System.getenv("SQLPLUS_CLASSIC") != null) 
            context.putProperty("sqlplus.classic.mode",Boolean.TRUE);        
        return context;
    } 
    
    /**
     * Writes two message lines. The first holds the product name, short version, state and time,
     * and the second is formatted with the year. Each line gets a newline before and after, and
     * then the output is flushed.
     */
    private void banner() {
        String version = SQLclVersion.getSQLclShortVersion();
        
        String banner = Messages.getString("SqlCli.18");
        banner = MessageFormat.format(banner, productName, version, SQLclVersion.getSQLclState(), SQLCliHelper.getBannerTime());
             
        getScriptRunnerContext().write("\n" + banner + "\n");
        banner = Messages.getString("SqlCli.19");
        banner = MessageFormat.format(banner, SQLCliHelper.getBannerYear());
        getScriptRunnerContext().write("\n" + banner + "\n"); 
        try {
			getScriptRunnerContext().getOutputStream().flush();
		} catch (IOException e) {
			
		}
    }        
    
    /**
     * Runs one chunk of text through the shared executor and always returns true. The executor is
     * created on first use with the context's current connection. Each later call points it at the
     * current connection again, so a CONNECT in an earlier line takes effect. Each run of
     * non-breaking spaces is deleted, not turned into a space.
     */
    private Boolean processLine(String line) {
        // strip non-breaking spaces
        line = line.replaceAll("\\xA0+","");
        if (_runner == null) {
            _runner = new ScriptExecutor(_ctx.getCurrentConnection());
            _runner.setScriptRunnerContext(_ctx);
        }
        if (_ctx.getCurrentConnection() != null)
            _runner.setConn(_ctx.getCurrentConnection());
        // Once editing stops, runSqlcl no longer treats the next console line as INPUT text for
        // the buffer.
        _buffer.stopEditing();
        // Clears any interrupt left from an earlier line before the new statement starts.
        _runner.setInterrupted(false);
        _runner.setStmt(line);
        _runner.run();
        return true;
        
    }
    
    /**
     * Writes the SqlCli.3 message with -verbose as its argument, then flushes.
     */
    public void usage(){
        getScriptRunnerContext().write(MessageFormat.format(Messages.getString("SqlCli.3"), "-verbose"));
        try {
			getScriptRunnerContext().getOutputStream().flush();
		} catch (IOException e) {
			
		}
    }
    
    /**
     * Entry point of the process. _isCmdLine is set first, so isCmdLine reports true for the whole
     * start-up. A non-empty STARTUP_SQLCL environment value replaces user.dir. The console service
     * is opened in try-with-resources, but handleExit ends the JVM, so handleCloseDown closes it
     * explicitly first. Exceptions that escape are logged only when logging is on, and all except
     * FileNotFoundException are also passed to ExceptionHandler.
     */
    public static void main(String[] args) throws Exception {
            
        try {
            _isCmdLine = true;
            // Jansi replaces System.out and System.err with streams that handle ANSI escape
            // sequences for the console.
            AnsiConsole.systemInstall();
            if (System.getenv("STARTUP_SQLCL") != null && !System.getenv("STARTUP_SQLCL").equals("")) {
                System.setProperty("user.dir", System.getenv("STARTUP_SQLCL")); 
            }
			DBUrlStreamHandler.register();
            SqlCli cli = new SqlCli(args);
            try (ConsoleService consoleService = ConsoleService.builder().name(productName).build()) {
                cli.runSqlcl(consoleService);
                handleCloseDown(cli);
                handleExit(cli);
            }
        } catch (FileNotFoundException fnfe) {
            log(Level.SEVERE, fnfe.getMessage());
        } catch (Exception e) {
            log(Level.SEVERE, e.getMessage(),e);
            ExceptionHandler.handleException(e);
        }        
    }
    
    /**
     * Stores and parses the arguments. It then sets up java.util.logging only when no logging
     * config file was given as a system property. With a config file, logger levels are left to
     * that file and the logging flag stays false.
     */
    public SqlCli(String[] args) {
        // store the command line options
         SQLCliOptions.setArgs(args);
         SQLCliOptions.processOptions(args);
        // HAVE WE ALREADY SETUP LOGGING
        if(System.getProperty("java.util.logging.config.file") == null) {

            // $1 - date/time
            // $2 - source
            // $4 - level
            // $5 - message
            // $6 - thrown
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %4$-6s %2$s %5$s%6$s%n");
            // Each record goes to System.out, prefixed with the current thread's toString. It
            // follows the format above: a timestamp to the millisecond, the level padded to six
            // characters, the source, the message and any throwable.
            StreamHandler handler = new StreamHandler(System.out, new SimpleFormatter() {
                @Override
                public synchronized String format(LogRecord record)
                {
                    return Thread.currentThread().toString() + " " + super.format(record);
                }
            }) {
                // Because every publish is flushed, each log line appears at once instead of
                // waiting in the StreamHandler's buffer.
                @Override
                public synchronized void publish(LogRecord record){
                    super.publish(record);
                    flush();
                }
            };
            // The same handler is attached to both the global logger and the org.apache.http
            // logger.
            Logger.getGlobal().addHandler(handler);        
            Logger.getLogger("org.apache.http").addHandler(handler);
            // without -verbose all loggers are set to SEVERE
             boolean optlCheck =  SQLCliOptions.options.contains( "-verbose" );
            // Without -verbose, every known logger is raised to SEVERE and logging becomes true,
            // which lets the log helpers write. With -verbose, loggers drop to INFO and logging is
            // false.
            if ( !optlCheck) {
                logging = true;
                // Only loggers already registered with the LogManager at this point get the new
                // level; loggers created later keep their own settings.
                Enumeration<String> list = LogManager.getLogManager().getLoggerNames();
                while (list.hasMoreElements()) {
                    Logger.getLogger(list.nextElement()).setLevel(Level.SEVERE);
                }
            } else {
                // -verbose sets all loggers to INFO
                logging = false;
                Enumeration<String> list = LogManager.getLogManager().getLoggerNames();
                while (list.hasMoreElements()) {
                    Logger.getLogger(list.nextElement()).setLevel(Level.INFO);
                }            
            }        
        } 
    }
    
    /**
     * Returns at once under -noupdates. Otherwise it first prints any non-blank text that
     * CheckForUpdates.getBanner returns now, then starts a background check. The thread prints
     * nothing itself: it builds a notice and passes it to cfu.save, and saves an empty string when
     * the check did not load or found nothing newer.
     */
    private void handleUpdates() {
    	// -noupdates
		if (SQLCliOptions.isOptionUsed("-noupdates")) {
			return;
		}
		String banner = CheckForUpdates.getBanner();
		if (banner != null && banner.trim().length() > 0) {
			getScriptRunnerContext().write(banner);
		}
    	// The thread is started and never joined, so start-up goes on without waiting for the
    	// update check.
    	Thread t = new Thread("Checkforupdates") {
    		@Override
    		public void run() {
    			StringBuilder updateString = new StringBuilder();
    			CheckForUpdates cfu = CheckForUpdates.check();
                if ( cfu.isLoaded() ){
                	// The broadcast message is added only when all of these hold: the running
                	// version is older than the latest, the message is non-empty, and
                	// isMessageShowable accepts the current date.
                	if ((SQLclVersion.getSQLclOracleVersion().compareTo(cfu.getLatestOracleVersion()) < 0) &&
                		 cfu.getBroadcastMessage() != null &&
                		 cfu.getBroadcastMessage().length() > 0) {
                		if(cfu.isMessageShowable(new Date())){
                			updateString.append("\t").append(cfu.getBroadcastMessage()).append("\n\n");
                		}
                	}
					// A newer version adds a second notice, from SqlCli.13 with the latest version
					// text. Both parts can appear together, with the broadcast message first.
					if ( SQLclVersion.getSQLclOracleVersion().compareTo( cfu.getLatestOracleVersion() ) < 0 ){
						String version = MessageFormat.format(Messages.getString("SqlCli.13"),cfu.getLatestVersion() );
						updateString.append("\n").append(version).append("\n\n");
					}
					// Every loaded check ends in exactly one save call, either with the notice or
					// with an empty string.
					if(updateString.length() > 0) {
						cfu.save(updateString.toString());
					} else {
						cfu.save("");
					}
                } else {
                	cfu.save("");
                }
    		}
    	};
    	t.start();
    }
    
    /**
     * Skipped when os.name, lower-cased, contains "win". Otherwise it asks tput through bash for
     * the terminal size, with stderr sent to /dev/tty. Stdout is read once into a 200-byte buffer,
     * trimmed and parsed: "132\n" gives 132 for script.runner.setlinesize, and "40\n" gives 40 for
     * script.runner.setpagesize. A process that fails to start, or a non-numeric reply, leaves
     * that property unset.
     */
    private static void setTerminalConstraints(SqlCli cli) {
        if ( ! System.getProperty( "os.name" ).toLowerCase().contains( "win" ) ) {
            try {
                Process p = Runtime.getRuntime().exec( new String[] { "/bin/bash", "-c", "tput cols 2> /dev/tty" } );
                byte[] buf = new byte[200];
                p.getInputStream().read( buf );
                String val = new String( buf ).trim();
                int cols = Integer.parseInt( val );
                cli.getScriptRunnerContext().putProperty( "script.runner.setlinesize", cols );
            } catch ( IOException | NumberFormatException e ) {
            }
            try {
                Process p = Runtime.getRuntime().exec( new String[] { "/bin/bash", "-c", "tput lines 2> /dev/tty" } );
                byte[] buf = new byte[200];
                p.getInputStream().read( buf );
                String val = new String( buf ).trim();
                int lines = Integer.parseInt( val );
                cli.getScriptRunnerContext().putProperty( "script.runner.setpagesize", lines );
            } catch ( IOException | NumberFormatException e ) {
            }        
        }
    }

    
    /**
     * At JVM shutdown, including every System.exit in this class, saves the console history and
     * the aliases.
     */
    private void addShutdownHooks() {
        Runtime.getRuntime().addShutdownHook(new Thread("cleanup"){
            @Override
            public void run(){
            	consoleService.getHistoryService().saveHistory();
                Aliases.getInstance().save();            }
        });
    }
    
    /**
     * Copies the bundled help1.txt resource to the output line by line; a read failure is only
     * logged.
     */
    private void handleHelp() {
        try {
            InputStream is = this.getClass().getResourceAsStream("/oracle/dbtools/raptor/scriptrunner/cmdline/help/help1.txt");
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is))) {
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    getScriptRunnerContext().write(line + "\n");
                }
                getScriptRunnerContext().getOutputStream().flush();
            }
        } catch (IOException e) {
            log(Level.SEVERE, e.getMessage());
        }
    }
    
    /**
     * Writes only when logging is true. The oracle.dbtools logger is set to SEVERE on every call,
     * so messages below SEVERE are dropped.
     */
    private  static void log(Level level, String message) {
        if (logging) {
            Logger l = Logger.getLogger("oracle.dbtools");
            l.setLevel(Level.SEVERE);
            l.log(level, message);
        }
    }
    
    /**
     * Same as the two-argument form, with the throwable attached to the record.
     */
    private  static void log(Level level, String message, Exception thrown) {
        if (logging) {
            Logger l = Logger.getLogger("oracle.dbtools");
            l.setLevel(Level.SEVERE);
            l.log(level, message, thrown);
        }
    }
    
    /**
     * Formats SqlCli.Version with the product name, full version, state and build version, then
     * flushes.
     */
    private void handleVersion() {
        String banner = Messages.getString("SqlCli.Version");
        banner = MessageFormat.format(banner, productName, SQLclVersion.getSQLclVersion(),SQLclVersion.getSQLclState(),SQLclVersion.getSQLclBuildVersion());
        getScriptRunnerContext().write(banner + "\n");
        try {
			getScriptRunnerContext().getOutputStream().flush();
		} catch (IOException e) {
			
		}
    }

    /**
     * The banner prints when -silent and -x are both used or both absent. initSqlcl only calls
     * this when -silent is absent, so there it prints exactly when -x is absent.
     */
    private void handleBanner() {
        // -s and -x compatability
        if (!(SQLCliOptions.isOptionUsed("-silent") ^ SQLCliOptions.isOptionUsed("-x")))
            banner();         	
    }

    /**
     * A non-null exit_int means start-up has ended. The console and connection are closed, and the
     * process ends with that status.
     */
    private void handleExitInAtFiles() {
    	// a startup script may have exited
        if (getScriptRunnerContext().getProperty("script.runner.exit_int") != null) {
            handleCloseDown(this);
            handleExit(this);
        }          
	}
    
    /**
     * Runs the script named on the command line, if any, and leaves _runner set for the read loop
     * either way. The script's arguments become substitution variables 1, 2 and so on in the
     * context map, with one pair of matching outer quotes removed: 'a b' and x give 1 = a b and 2
     * = x, while a lone quote character is kept as it is. Local names are resolved along SQLPATH,
     * and the other names are read through a URL connection.
     */
    private void handleAtFiles(ScriptRunnerContext context) throws Exception {
    	// THE SCRIPT MAY END OR THERE IS AN ERROR
        boolean runFile = true;
        // a script file was given on the command line
        if (SQLCliOptions.getFileName() != null && SQLCliOptions.getFileName().length() > 0) {
            ArrayList<String> parserArgs = SQLCliOptions.getFileArguments();
            if (parserArgs != null) {
                for (int argCount = 0; argCount < parserArgs.size(); argCount++) {                    
                    Map<String,String> m = context.getMap();
                    String preArg = parserArgs.get(argCount);
                    if (((preArg.startsWith("'") && preArg.endsWith("'")) || (preArg.startsWith("\"") && preArg.endsWith("\""))) && preArg.length() > 1) {
                        preArg = preArg.substring(1, preArg.length() - 1);
                    }
                    m.put(Integer.toString(argCount+1), preArg);                                     
                }
            }            
            String toRun = null;
            // resolve the file against SQLPATH
            String pathGiven = null;
            if (SQLPLUS.getSqlpathProvider() != null)
                pathGiven = SQLPLUS.getSqlpathProvider().getSQLPATHsetting();
            String inputFile = SQLCliOptions.getFileName();
            
            // WE RUN THE FILE
            if ((!SQLCliOptions.startsWithHttpOrFtp(inputFile) || !SQLCliOptions.haveIBytes(inputFile) ) &&
                 !SQLCliOptions.haveIBytesRaw(inputFile)) { 
                
                // This is the local-file branch. It is taken unless the name passes both
                // startsWithHttpOrFtp and haveIBytes, or passes haveIBytesRaw.
                boolean prependDirectory = getPrependDirectory(inputFile);
                
                // getTheCompleteFilename already searches SQLPATH. The loop below repeats the same
                // search and sets toRun to the same first readable match.
                toRun = getTheCompleteFilename(inputFile, pathGiven);
                
                if (pathGiven != null && prependDirectory) {
                    for (String possible : pathGiven.split(File.pathSeparator)) {
                        if (possible != null) {
                            if (!possible.endsWith("/") && !possible.endsWith("\\")) {
                                possible = possible + File.separator + inputFile;
                            } else {
                                possible = possible + inputFile;
                            }
                            if (System.getProperty("os.name").startsWith("Windows"))
                                possible = possible.replace("/", "\\");
                            else possible = possible.replace("\\", "/");
                            Logger.getLogger(this.getClass().getName()).log(Level.INFO, MessageFormat.format(Messages.getString("SqlCli.FILECHECK"), possible));
                            if (new File(possible).exists() && new File(possible).canRead()) {
                                toRun = possible;
                                 break;
                            }  
                        }
                    }
                }               
            }
            // WE DID ALL WE COULD TO FIND THE FILE
            if (toRun == null) {
                // toRun is still null only on the URL branch, where it takes the raw name for the
                // log line.
                toRun = SQLCliOptions.getFileName();     
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, MessageFormat.format(Messages.getString("SqlCli.FILECHECK"), toRun));
            }                
            if ( (SQLCliOptions.startsWithHttpOrFtp(inputFile) && SQLCliOptions.haveIBytes(inputFile) ) || 
                 SQLCliOptions.haveIBytesRaw(inputFile)) {        

                // Backslashes become forward slashes before the URL is built, so a name typed with
                // Windows separators still parses.
                URLConnection u = new URL(inputFile.replaceAll("\\\\", "/")).openConnection();
                _runner = new ScriptExecutor(u.getInputStream(),_conn);
            } else {
                // A missing or unreadable file prints SP2-0310 with the resolved name and leaves a
                // plain executor in place, so the read loop can still start.
                if (new File(toRun).exists() && new File(toRun).canRead()) {
                    _runner = new ScriptExecutor(new FileInputStream(toRun), _conn);
                } else { 
                    runFile = false;
                    context.write(MessageFormat.format("SP2-0310: unable to open file \"{0}\"\n", toRun));
                    _runner = new ScriptExecutor(_conn);
                    _runner.setScriptRunnerContext(context);
                }
            }   
            if(runFile) {
                _runner.setScriptRunnerContext(context);
                SQLPLUS.setExecutorPath(_runner, inputFile, context);
	            try {
	                runFile(_runner, "runner", context, inputFile);
	            } finally{
	                // The source reference is reset even if the script throws.
	                context.setSourceRef(""); 
	            }        	
            }
        } else {
            _runner = new ScriptExecutor(_conn);
            _runner.setScriptRunnerContext(context);
        }
        // Whichever executor is now in _runner is also stored as the context's runner property.
        context.putProperty("runner", _runner); 
    }

    /**
     * Runs the _runner field as a nested script; both callers pass that same executor as runner.
     * For the script's duration its name is pushed onto the appinfo list. Afterwards the runner's
     * context becomes the active one, so its exit status and settings carry over. The appinfo list
     * property must already hold an ArrayList.
     */
    private void runFile(ScriptExecutor runner, String name, ScriptRunnerContext context, String inputFile) {
        context.putProperty(name, runner);
        // Top-level mode is switched off while the script runs.
        context.setTopLevel(false);
        
        // track the running script for appinfo
        ArrayList<String> scrArrayList = (ArrayList<String>) getScriptRunnerContext().getProperty("script.runner.appinfo.arraylist");
        scrArrayList.add(inputFile);
        getScriptRunnerContext().putProperty("script.runner.appinfo.arraylist", scrArrayList);

        _runner.setScriptRunnerContext(context);
        try {
            _runner.run();
        } finally {
            // WE COPY BACK OUT THE LAST CONTEXT FOR EXIT STATUS ETC
            setScriptRunnerContext(_runner.getScriptRunnerContext());
            // The finished script is popped, and appinfo is reported for the script now on top,
            // with the list size as its depth. After b.sql ends with [a.sql, b.sql] on the list,
            // appinfo names a.sql at depth 1. An empty list reports the product name at depth 0.
            scrArrayList = (ArrayList<String>) getScriptRunnerContext().getProperty("script.runner.appinfo.arraylist");
            if(!scrArrayList.isEmpty()) {
                scrArrayList.remove(scrArrayList.size()-1);
            }
            getScriptRunnerContext().putProperty("script.runner.appinfo.arraylist", scrArrayList);
            if(!scrArrayList.isEmpty()) {
               SetAppinfo.setAppinfo(getScriptRunnerContext(),getScriptRunnerContext().getCurrentConnection(), scrArrayList.get(scrArrayList.size()-1), scrArrayList.size());                
            } else {
               SetAppinfo.setAppinfo(getScriptRunnerContext(), getScriptRunnerContext().getCurrentConnection(), SQLPLUS.PRODUCT_NAME, 0);
            }

        }
        
        context.setTopLevel(true);
    }

    /**
     * Decides whether SQLPATH directories may be put in front of the name. It is true for relative
     * names and false for names starting with / or \. On Windows, a name longer than three
     * characters in drive form, such as C:\x.sql or C:/x.sql, also counts as absolute. Examples:
     * sub/x.sql gives true, and /tmp/x.sql gives false.
     */
    private boolean getPrependDirectory(String inputFile) {
        boolean prependDirectory = false;
        if (!inputFile.startsWith("/") && !inputFile.startsWith("\\")) {
            if ( System.getProperty("os.name").startsWith("Windows") ) {
                // On Windows lets take C:/ D:/ C:\ D:\ off the list
                if (inputFile.length() > 3 && ((inputFile.charAt(1) == ':' && (inputFile.charAt(2) == '/' || inputFile.charAt(2) == '\\')) || 
                    inputFile.charAt(0) == '/' && inputFile.charAt(2) == ':' && inputFile.charAt(3) == '/')) { }
                else prependDirectory = true;
            } else {
                if (!inputFile.startsWith("/") && !inputFile.startsWith("\\")) {
                    prependDirectory = true;
                }
            }
        } else prependDirectory = false;
        return prependDirectory;
    }    
    
    /**
     * Handles the start-up login, and only when the restricted level is 3 or lower. With
     * -cloudconfig, a SET CLOUDCONFIG command runs first, and an unconfigured result ends the
     * process with status 1. Without /nolog, a CONNECT is built and run, and failing to get a
     * connection also exits with status 1. With /nolog, glogin.sql and then login.sql are run when
     * found. Each path updates _conn.
     */
    private void handleLoginSql(ScriptRunnerContext context) {
        context.putProperty("DBConfig.GLOGIN_FILE",null);
        if (context.getRestrictedLevel().getLevel() <= 3) {
            // -cloudconfig is applied before connecting
            if (SQLCliOptions.isOptionUsed("-cloudconfig") ) {
            
                // Example: -proxy p1 with -cloudconfig w.zip gives "set cloudconfig -proxy=p1
                // w.zip\n".
                String commandLine = "set cloudconfig ";
                if (SQLCliOptions.isOptionUsed("-proxy")) {
                    commandLine += "-proxy=" + SQLCliOptions.getProperties().get("-proxy") + " ";
                }
                commandLine += SQLCliOptions.getProperties().get("-cloudconfig") + "\n";
            
                ScriptExecutor runner = new ScriptExecutor(commandLine, null);         
                context.putProperty("runner", runner);
                runner.setScriptRunnerContext(context);
                Boolean previousNoLog = (Boolean) context.getProperty("script.runner.sqlplus.nolog");
                // The command runs in NOLOG with escape and substitution off. The earlier nolog
                // and substitution values are restored in the finally block, even when the command
                // fails.
                context.putProperty("script.runner.sqlplus.nolog", Boolean.TRUE);                
                // IN NOLOG BEFORE A BASE CONNECTION
                
                // escape and substitution are off while the command runs
                runner.getScriptRunnerContext().setEscape(false);
                boolean previousSubstitution = runner.getScriptRunnerContext().getSubstitutionOn();
                runner.getScriptRunnerContext().setSubstitutionOn(false);                

                runner.getScriptRunnerContext().putProperty("script.runner.using.systemout", true );  
                try {
                    runner.run();
                } finally {
                    // restore substitution and nolog
                    runner.getScriptRunnerContext().setSubstitutionOn(previousSubstitution);
                    context.putProperty("script.runner.sqlplus.nolog", previousNoLog);    
                    // WE EXIT OUT WITH AN INVALID CONFIG
                    if (!SetCloudConfig.isCloudConfigConfigured(context)) {
                        // The configuration check runs inside finally, after state is restored. An
                        // unconfigured result therefore closes the console and exits with status 1
                        // even when the command threw.
                        handleCloseDown(this);
                        System.exit(1);                    
                    }
                }
            } 
            // connect unless /nolog was given
            if (!SQLCliOptions.isOptionUsed("/nolog")) {
                context.setSQLPlusCmdLineLogin();
                // without a connect string, the first line of the script may hold username/password
                String connectS = SQLCliOptions.getConnectString();
                // No connect string came from the command line. With a local script, its first
                // line is tried as a login and the logon flag is set. A URL script, an unreadable
                // file or a first line that is not a login gives an empty string, and so does
                // having no script at all.
                if (connectS == null) {
                    if (SQLCliOptions.getConnectString() == null && SQLCliOptions.getFileName() != null && SQLCliOptions.getFileName().length() > 0) {
                        context.putProperty("script.runner.sqlplus.logon", Boolean.TRUE);
                        String pathGiven = null;
                        if (SQLPLUS.getSqlpathProvider() != null)
                            pathGiven = SQLPLUS.getSqlpathProvider().getSQLPATHsetting();
                        String inputFile = SQLCliOptions.getFileName();
                        if ((!SQLCliOptions.startsWithHttpOrFtp(inputFile) || !SQLCliOptions.haveIBytes(inputFile) ) && 
                                     !SQLCliOptions.haveIBytesRaw(inputFile)) {                             
                            String file = getTheCompleteFilename(inputFile, pathGiven);
                            if (new File(file).exists() && new File(file).canRead()) {
                                connectS = getFirstLineOfFile(file, context);
                            }
                        }
                        // a first line that is no login leaves the CONNECT prompt to ask
                        if (connectS == null) connectS = "";
                    } else  connectS = "";
                }
            	// A role from the options is appended, or sysbackup when that flag is set. For
            	// example, u1/p1 with role sysdba gives "connect u1/p1 as sysdba\n", and an empty
            	// string with no role gives "connect \n".
            	if (SQLCliOptions.getAsRole() != null && !SQLCliOptions.getAsRole().equals("")) {
            		connectS += " as " + SQLCliOptions.getAsRole();
            	} else if (SQLCliOptions.isAsSysBackup()) {
            		connectS +=" as sysbackup";
            	}
                connectS = "connect " + connectS + "\n";
                context.putProperty("DBConfig.GLOGIN", true);
                context.putProperty("script.runner.sqlplus.nolog", Boolean.TRUE);                
                ScriptExecutor runner = new ScriptExecutor(connectS, null);
                context.putProperty("runner", runner);
                runner.setScriptRunnerContext(context);
                
                // the connect is retried unless the connect string came from the script
                try {
                    runner.getScriptRunnerContext().putProperty("sqlcl.script.ininitialconnect", true);  

                    Boolean logon =  (Boolean) context.getProperty("script.runner.sqlplus.logon");
                    if (logon == null || logon.equals(Boolean.FALSE)) {
                        // threetimes is true only when the connect string did not come from the
                        // script's first line. The finally block sets it and the initial-connect
                        // flag back to false.
                        runner.getScriptRunnerContext().putProperty("script.runner.threetimes", true);                     
                    } else {
                        runner.getScriptRunnerContext().putProperty("script.runner.threetimes", false);                     
                    }
                    runner.getScriptRunnerContext().putProperty("script.runner.commandlineconnect", Boolean.TRUE);  
                    runner.getScriptRunnerContext().setEscape(false);
                    runner.getScriptRunnerContext().setSubstitutionOn(false);                    
                    // Output of the connect goes straight to a new buffered System.out stream.
                    runner.setOut(new BufferedOutputStream(System.out));
                    runner.run();
                } finally {
                    runner.getScriptRunnerContext().putProperty("script.runner.threetimes", false);                     
                    runner.getScriptRunnerContext().putProperty("sqlcl.script.ininitialconnect", false);  
                }                
                // A connection means success: it becomes the base connection, the context is told
                // not to close it, and any -edition is then applied. No connection means the
                // process closes down and exits with status 1.
                if (runner.getScriptRunnerContext().getCurrentConnection() != null) {
                    _conn = runner.getScriptRunnerContext().getCurrentConnection();
                    // WE DO THIS SO THE BASE CONNECTION SET IN SCRIPTRUNNER
                    context = runner.getScriptRunnerContext();
                    context.setBaseConnection(_conn);
                    context.setCloseConnection(false);
                    handleEditions(runner);
                } else {
                    handleCloseDown(this);
                    System.exit(1);
                }
            } else {
                // /nolog: run glogin.sql first if there is one
                String glogin = ShowLogin.firstOrNull(ShowLogin.getLocations(context, "glogin.sql", false));
                if(glogin != null) {
                    File f = new File(glogin);
                    if(f.exists()) {
                        try {
                            _runner = new ScriptExecutor(new FileInputStream(glogin),_conn);
                            context.putProperty("runner", _runner);
                            context.putProperty ("sqlcli.glogin.sql", Boolean.TRUE);
                            // Both glogin.sql and login.sql run under the runner name "glogin".
                            // The sqlcli.glogin.sql or sqlcli.login.sql flag is true only while
                            // its own file runs, and _conn then picks up any connection the script
                            // made.
                            runFile(_runner, "glogin", context, glogin);
                            context.putProperty ("sqlcli.glogin.sql", Boolean.FALSE);
                            _conn = _runner.getScriptRunnerContext().getCurrentConnection();
                        } catch (FileNotFoundException e) {
                        }
                    }
                }
                // Secondly a login.sql
                String loginFile = getLoginFile(context);
                if (loginFile != null) {
                    try {
                        _runner = new ScriptExecutor(new FileInputStream(loginFile),_conn);
                        context.putProperty("runner", _runner);
                        context.putProperty ("sqlcli.login.sql", Boolean.TRUE);
                        runFile(_runner, "glogin", context, loginFile);
                        context.putProperty ("sqlcli.login.sql", Boolean.FALSE);
                        _conn = _runner.getScriptRunnerContext().getCurrentConnection();
                    } catch (FileNotFoundException e) {
                    }
                }                
            }
        }
    }
    
    /**
     * Applies -edition with ALTER SESSION SET EDITION on the runner that just connected, and does
     * nothing when no edition was given.
     */
    private void handleEditions(ScriptExecutor runner) {
        if (SQLCliOptions.getEdition() != null) {
            String sql = MessageFormat.format("alter session set edition={0}", SQLCliOptions.getEdition());
            runner.setStmt(sql);
            runner.run();
        }
    }
    

    /**
     * Returns the first login.sql location from ShowLogin, or null. The lookup passes true, while
     * the glogin.sql lookup passes false.
     */
    private String getLoginFile(ScriptRunnerContext context) {
        return ShowLogin.firstOrNull(ShowLogin.getLocations(context, "login.sql", true));
            
    }    

    /**
     * Resolves a script name against SQLPATH. Each entry, split on File.pathSeparator, is joined
     * to the name, with a separator added when the entry lacks one. Slashes are normalized for the
     * OS, and the first path that exists and is readable wins. Example on Unix with SQLPATH /a:/b/
     * and x.sql: it tries /a/x.sql, then /b/x.sql. Absolute names, a null path or no match return
     * the name unchanged.
     */
    private String getTheCompleteFilename(String inputFile, String pathGiven) {
        String file = inputFile;
        boolean prependDirectory = getPrependDirectory(inputFile);
        if (pathGiven != null && prependDirectory) {
            for (String possible : pathGiven.split(File.pathSeparator)) {
                if (possible != null) {
                    if (!possible.endsWith("/") && !possible.endsWith("\\"))
                        possible = possible + File.separator + inputFile;
                    else possible = possible + inputFile;
                    if (System.getProperty("os.name").startsWith("Windows"))
                        possible = possible.replace("/", "\\");
                    else possible = possible.replace("\\", "/");
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, MessageFormat.format(Messages.getString("SqlCli.FILECHECK"), possible));
                    if (new File(possible).exists() && new File(possible).canRead()) {
                        file = possible;
                        break;
                    }
                }
            }
        } else  {
            file = inputFile;
        }
        return file;
    }

    /**
     * Reads the script's first line and returns it trimmed when it looks like a login; otherwise
     * it returns null. A name with a dot after its first character is opened as given. Otherwise
     * the script.runner.file.suffix property is appended when set, so setup with suffix sql opens
     * setup.sql. An empty file or any IOException, including a missing file, gives null.
     */
    private String getFirstLineOfFile(String inputFile, ScriptRunnerContext context) {
        try {
            BufferedReader getLoginFile;
            if (inputFile.indexOf('.') != -1 && inputFile.lastIndexOf('.') > 0) {
                getLoginFile = new BufferedReader(new FileReader(new File(inputFile)));
            } else {
                if (context.getProperty("script.runner.file.suffix") != null)
                    getLoginFile = new BufferedReader(new FileReader(new File(inputFile + "." + context.getProperty("script.runner.file.suffix"))));
                else getLoginFile = new BufferedReader(new FileReader(new File(inputFile)));
            }
            String connectLine;
            try (getLoginFile) {
                connectLine = getLoginFile.readLine();
            }
            if (connectLine == null) {
                return null;
            }
            // Matched against the whole trimmed line, ignoring case. Forms such as u1/p1,
            // u1/p1@db1, u1/p1 as sysdba and u1/p1@db1 as sysoper are accepted, where each part is
            // word characters only. A line with a dot or hyphen in any part returns null.
            String patterns = "(\\w+\\/\\w+@\\w+(\\s+as\\s+(sysdba)|(sysoper))?)|\\w+\\/\\w+@\\w+\\s+as\\s+sysdba|\\w+\\/\\w+@\\w+\\s+as\\s+sysoper|\\w+\\/\\w+\\s+as\\s+sysdba|\\w+\\/\\w+\\s+as\\s+sysoper|\\w+\\/\\w+";
            Pattern pattern = Pattern.compile(patterns,Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(connectLine.trim());
            if ( matcher.matches()) {
                // SQLCLI_IGNORE_FIRST_LINE stays set while the start-up scripts run, and initSqlcl
                // removes it at the end. threetimes is turned off for this context.
                context.putProperty("SQLCLI_IGNORE_FIRST_LINE", true);
                context.putProperty("script.runner.threetimes", Boolean.FALSE);
                return connectLine.trim();
            } else return null;
        } catch (IOException e) {
            log(Level.SEVERE, e.getMessage(),e);
            return null;
            
        }
    }

    /**
     * Before startupComplete is set, an interrupt ends the process with status -1. After that, it
     * interrupts _runner when there is one, and otherwise does nothing.
     */
    private void handleInterrupt() {
        if (startupComplete) {
            if (_runner != null) {
                _runner.interrupt();
            }            
        } else {
            System.exit(-1);
        }
    }        
     
    /**
     * We attempt to run SQLCL
     * 
     * @param consoleService
     * @throws Exception
     */
    public void runSqlcl(ConsoleService consoleService) throws Exception {
        // Start-up completes here, and on some paths handleExit ends the process inside this call,
        // so the loop below may never run.
        initSqlcl(consoleService);
        // If there is multiline sql, we keep track of the left over
        String leftOver = "";
        // Matches lines that begin with digits, optionally after a minus sign, such as 3, 3 where
        // id = 1 or -1. When the buffer has one line, such a line goes to gotoOrChangeLine instead
        // of being run.
        Pattern pattern = Pattern.compile("^(-?\\d+.*)");
        
        // An interactive console is read one command at a time; otherwise all piped input is read
        // and run as a single block.
        if ( consoleService.interactive() ) {            
            // First read of console.  
            String incompleteLine = null; 
            startupComplete = true;
            // The prompt is read from _ctx on every pass, so a context swapped in by
            // setScriptRunnerContext shows its own prompt. incompleteLine fills in the start of
            // the next read.
            while ( (command = consoleService.readCommand(_ctx.getBasePrompt(), incompleteLine)) != null ) {
            	// WE UNSET THE INCOMPLETE LINE
            	incompleteLine = null;
                String currentLine = command.completedLine();
                // The order of the branches matters: INPUT mode comes first, then empty lines, a
                // blank buffer, a lone numbered line, and finally normal execution.
                if (_buffer.isEditing()) {
                    // INPUT with no text: each line typed goes into the SQL buffer, an empty line ends it
                    if (currentLine == null || currentLine.trim().isEmpty())
                        _buffer.stopEditing();
                    else
                        _buffer.getBufferSafe().input(currentLine);
                } else if(currentLine == null || currentLine.equals("")) {
                    // nothing entered
                } else if(_buffer.getBuffer().trim().replaceFirst(";", "").length() == 0) {                                                                                                
                    // WE GOT A BLANK BUFFER AND WE RUN LIST(ALL THE BUFFER)
                    processLine("l");
                } else if(_buffer.size() == 1 && pattern.matcher(currentLine).matches()) {
                    // ONLY A SINGLE LINE AND IT IS NUMERIC                                     
                    gotoOrChangeLine(currentLine);
                } else {
                    // What runs is the whole buffer, not only the last line typed, so a multi-line
                    // entry runs as one unit.
                    String line = _buffer.getBuffer();
                    if (line != null)
                        _buffer.startEditing(false);
                    String s = _buffer.getBuffer();
                    // A buffer that starts with * runs whole, with ";\n" appended, and is not
                    // split into statements.
                    if(!s.startsWith("*")) {
                        // The sql may contain more than 1 sql line
                        Iterator m_parser = SqlParserProvider.getScriptParserIterator(getScriptRunnerContext(), new StringReader(s));
                        int commandCount = 0;
                        // After the first command, an empty leftOver stops the loop even if the
                        // parser has more commands.
                        while (!(commandCount > 0 && leftOver.equals("")) && m_parser.hasNext()) {
                            ISQLCommand icmd = (ISQLCommand) m_parser.next();
                            String runWith = icmd.getSQLOrig();
                            commandCount++;
                            // Each literal backslash-r-backslash-n character sequence in the text
                            // becomes a newline before lengths are compared.
                            s = s.replaceAll("\\\\r\\\\n", "\n");                                    
                            if (icmd.getSQLOrig().replaceAll("\\\\r\\\\n", "\n").trim().length() <= s.length()){
                                // leftOver is the buffer text after this command's original SQL,
                                // right-trimmed. Suppose the buffer is select 1 from dual; select
                                // 2 from dual; and the parser gives select 1 from dual. Then
                                // leftOver is ; select 2 from dual; and, after the terminator step
                                // below, select 2 from dual;.
                                leftOver = StringUtils.rtrim(StringUtils.rtrim(s).substring(icmd.getSQLOrig().replaceAll("\\\\r\\\\n", "\n").length()));
                            }
                            if (icmd.getStatementTerminator() != null && !icmd.getStatementTerminator().equals("")) {
                                String termTrim = icmd.getStatementTerminator().trim();
                                // One leading terminator character is dropped and the rest is
                                // trimmed. A leftOver that is only the terminator becomes empty.
                                if (leftOver.startsWith(termTrim)) {
                                    if (leftOver.length() == 1 || leftOver.length() == 0) leftOver = "";
                                    else leftOver =  leftOver.substring(1).trim();
                                }                           
                                // A command missing its terminator gets one added: / adds a
                                // newline, a slash and a newline, and ; adds ";\n". Other
                                // terminators are left as they are.
                                if (!termTrim.equals("") && !runWith.trim().endsWith(termTrim)) {
                                    if (termTrim.equals("/")) {
                                        runWith += "\n/\n";
                                    } else if (termTrim.equals(";")) {
                                        runWith += ";\n";
                                    }
                                }
                            }  
                            
                            // AND RUN THE LINE WITH BUFFER INTACT
                            processLine(runWith);
                            // An EXIT stops the remaining statements, and the check after the
                            // branches then ends the loop.
                            if (getScriptRunnerContext().getProperty("script.runner.exit_int") != null) {
                                break;
                            }
                            ISQLCommand tmp = null;
                            String terminator = getScriptRunnerContext().getProperty("script.runner.sqlcl.sql.terminator").toString();
                            if (tmp != null && tmp.getProperty("terminator") != null)
                               terminator = (String) tmp.getProperty("terminator");
                            Boolean classic = getScriptRunnerContext() != null && getScriptRunnerContext().getProperty("sqlplus.classic.mode") != null && Boolean.parseBoolean(getScriptRunnerContext().getProperty("sqlplus.classic.mode").toString());
                            if(tmp != null && tmp.getStmtType().equals(SQLCommand.StmtType.G_C_SQL) &&
                               s.trim().endsWith(terminator) && 
                               tmp.getStmtSubType() != null && 
                               tmp.getStmtSubType() != SQLCommand.StmtSubType.G_S_WITH &&
                               classic) {
                                // AND RUN THE LINE WITH BUFFER INTACT
                                processLine(tmp.getSQLOrig());
                            }
                        }
                    } else {
                        processLine(s + ";\n");
                    }
                }
                if (getScriptRunnerContext().getProperty("script.runner.exit_int") != null)
                    break;
                // After each line, the buffer is kept while its current line lies inside it or
                // INPUT mode is on. It is cleared when the current line is the last one and blank,
                // or when processed is set, which also resets the flag. Since && binds tighter
                // than ||, processed alone is enough. Otherwise the buffer is cleared when not
                // editing.
                if(_buffer.getCurrentLine() > -1 && (_buffer.getCurrentLine() < _buffer.size() || _buffer.isEditing())) {                                
                    // still editing within the buffer
                } else if(_buffer.getCurrentLine() == _buffer.size() && 
                          _buffer.getLine(_buffer.getCurrentLine()).trim().equals("") || processed) {
                    _buffer.stopEditing();
                    _buffer.clear();
                    processed = false;
                } else if(!_buffer.isEditing()) {
                    _buffer.clear();
                }
                // WE welcome BACK INCOMPLETE COMMANDS
                SQLCommand incompleteCmd = (SQLCommand) getScriptRunnerContext().getProperty("incomplete");                        
                // An incomplete command left by the executor becomes the starting text of the next
                // read. It is removed so that it is used only once.
                if(incompleteCmd != null) {
                    incompleteLine = incompleteCmd.getModifiedSQL();
                    getScriptRunnerContext().removeProperty("incomplete");
                }                    
            }
        } else {
        	// Piped input runs only when it is not blank, and the stdin flag is true only for that
        	// run.
        	String pipedText = consoleService.readPiped();
        	if (pipedText.trim().length() > 0) {
        		getScriptRunnerContext().putProperty("script.runner.sqlcl.stdin.input", Boolean.TRUE);
        		processLine(pipedText);
        		getScriptRunnerContext().putProperty("script.runner.sqlcl.stdin.input", Boolean.FALSE);
        	}
        }     
    }
    
    /*
     * Console reader giving commands clear screen, pause and terminal size
     */
    private IConsoleReader createConsoleReader() {
        // Adapts consoleService to IConsoleClearScreen. Clear screen maps "top" and "bottom" to
        // the console positions, and any other string passes null to clearScreen. Prompt, redit
        // and redraw requests are ignored, while pause, width and height are passed to the
        // console.
        return new IConsoleClearScreen(){

            public void doClearScreen(String position) throws IOException {
                ConsoleService.ClearScreenPosition clearScreenPosition = null;
                if (position.equals("top")){
                    clearScreenPosition = ConsoleService.ClearScreenPosition.TOP;
                } else if (position.equals("bottom")){
                    clearScreenPosition = ConsoleService.ClearScreenPosition.BOTTOM;
                }
                consoleService.clearScreen(clearScreenPosition);                
            }

            public void setPrompt(String prompt) {
            }

            public void setRedit(boolean on) {
            }

            @Override
            public void pauseReader(boolean pause) {
                consoleService.pause(pause);
                
            }

            public int getWidth() {
                return consoleService.getWidth();
            }

            public int getHeight() {
                return consoleService.getHeight();
            }

            public void forceRedraw(boolean draw) {
            }

        };
    }

    /*
     * Reports completed top level commands to the console history
     */
    private ICommandHistory createCommandHistory() {
        // Reports statements to the console history through command.onComplete, with their timing
        // and success. Buffer, editor, help, history, format and comment subtypes are skipped
        // unless their text starts with repeat. Nested statements with depth above 0 are not
        // reported, and neither is anything before the first console read, while command is null.
        // allowFailures is passed through to setSelectFails.
        return new ICommandHistory(){

            public void saveCommand(ISQLCommand cmd) {
                // buffer and editor commands are skipped unless they are a repeat
                if (command != null && !(
                        (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_RUN)         ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_SLASH)       ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_DEL_PLUS)     ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_CHANGE)       ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_HELP)         ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_SAVE)         ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_STORE)        ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_GET)          ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_LIST)         ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_APPEND)       ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_EDIT)         ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_FORMAT)       ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_COMMENT_PLUS) ||
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_HISTORY)  || 
                         cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_DOC_PLUS)) &&
                   !cmd.getSQLOrig().trim().toLowerCase().startsWith("repeat"))) {
                    if (cmd.getdepth() == 0) {
                        command.onComplete(cmd.getTiming(), !cmd.isFail());
                    }
                } 
            }

            public void allowFailures(boolean value) {
                consoleService.getHistoryService().setSelectFails(value);
                
            }
            
        };
    }
    
    
    
    private void gotoOrChangeLine(String lineNumber) throws IOException {
        try { 
            Integer.parseInt(lineNumber.split("\\s+")[0]);
        } catch (NumberFormatException e) { 
            getScriptRunnerContext().write(MessageFormat.format(Messages.getString("SqlCli.39"),lineNumber));
            processed = true;
            getScriptRunnerContext().getOutputStream().flush();
            return;
        }
        if (_buffer.getBufferSafe().size() > 0) {
            String cmd = "";
            int gotoLineNumber = 0;
            StringTokenizer st = new StringTokenizer(lineNumber);
            if (st.hasMoreTokens()) {
                String s = st.nextToken();
                try { 
                    gotoLineNumber = Integer.parseInt( s );                
                 } catch(NumberFormatException e) { 
                     gotoLineNumber = -1;
                 }                
            }
            if (st.hasMoreTokens()) {
                // The remaining tokens are joined with single spaces plus a trailing space, so
                // runs of whitespace collapse to one space.
                while (st.hasMoreTokens())
                    cmd += st.nextToken() + " ";
            }   
            // drop a trailing ;
            if (cmd.trim().endsWith(";")) {
                // The trailing semicolon is cut from the trimmed text, which also drops the
                // trailing space. Text without a semicolon keeps its trailing space.
                cmd = cmd.trim().substring(0,cmd.trim().length()-1);
            }
            if (gotoLineNumber >= 0) {
                if (cmd.length() > 0) {
                    if (gotoLineNumber == 0) {
                        _buffer.getBufferSafe().addAtIndex(0, cmd);
                    } else if (gotoLineNumber > _buffer.getBufferSafe().linesInBuffer()) {
                        _buffer.getBufferSafe().add(cmd);
                    } else {
                        _buffer.getBufferSafe().replace(gotoLineNumber, cmd);
                    }
                } else {
                    getScriptRunnerContext().write("\n" + _buffer.getBufferSafe().setCurrentLine(gotoLineNumber));
                }
            }
        } else {
            getScriptRunnerContext().write("\n" + Messages.getString("SqlCli.15"));
        }
        processed = true;
        getScriptRunnerContext().getOutputStream().flush();
    }

    
    /**
     * This is the only place _ctx is assigned. The shared buffer is attached, and the prompt is
     * rendered through Jansi's AnsiRenderer into the base prompt that runSqlcl reads. The console
     * service is then given the same context, so consoleService must already be set.
     */
    protected void setScriptRunnerContext(ScriptRunnerContext newContext) {
        _ctx = newContext;
        _ctx.setSQLPlusBuffer(_buffer);
        _ctx.setBasePrompt(AnsiRenderer.render(_ctx.getPrompt()));
        consoleService.setScriptRunnerContext(newContext);
    }
    
    /**
     * Ends the process. The context's deferred re-init clear runs first. A positive exit_int
     * becomes the exit status, and anything else, whether null, zero or negative, gives 0. Never
     * returns.
     */
    private static void handleExit(SqlCli cli) {
        Integer exitInt = (Integer) cli.getScriptRunnerContext().getProperty("script.runner.exit_int");                        
        // always clear on exit
        cli.getScriptRunnerContext().deferredReInitClear();
        if (exitInt != null && exitInt > 0) {
            System.exit(exitInt);
        } 
        System.exit(0);
    }

    /**
     * Closes the console, stops an active spool, then closes the current connection if it is open.
     * The disconnect message prints unless the nolog property is TRUE. An error closing the
     * console goes to ExceptionHandler and the rest still runs; a SQLException also goes to
     * ExceptionHandler.
     */
    private static void handleCloseDown(SqlCli cli) {
        try {
            cli.consoleService.close();
        } catch (IOException e1) {
            ExceptionHandler.handleException(e1);
        }        
        Connection current = cli.getScriptRunnerContext().getCurrentConnection();
        try {
            if (cli.getScriptRunnerContext().getProperty("Spool.out.buffer") != null)                
                cli.getScriptRunnerContext().stopSpool();
            if (current != null && !current.isClosed()) {
                if(cli.getScriptRunnerContext().getProperty("script.runner.sqlplus.nolog") == null ||
                   cli.getScriptRunnerContext().getProperty("script.runner.sqlplus.nolog").equals(Boolean.FALSE)) {
                    SQLPLUS.disconnectMessage(current, cli.getScriptRunnerContext(), cli.getScriptRunnerContext().getOutputStream());
                }
                current.close();
            }
        } catch (SQLException e1) {
             ExceptionHandler.handleException(e1);
        }                            
    }
  
}
