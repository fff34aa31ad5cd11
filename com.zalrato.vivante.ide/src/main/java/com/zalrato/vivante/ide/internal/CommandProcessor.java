/*
 * Runs as a headless Eclipse application that turns command-line flags into model-project, build,
 * profile, graph-binary and report jobs. start first locks the workspace, then reads an
 * environment flag that decides whether the neural-network commands are allowed, then has
 * parseArguments map the first known flag to a command name and dispatches on it. The mbuild
 * command picks one of four flows by flag. The one-stop flow splits the arguments into per-stage
 * arrays, then creates, builds, runs and finally deletes a project. The progress handler classes
 * turn "Progress:" lines from child processes into monitor ticks and send other lines to a
 * buffered console or to stdout. The system property "org.eclipse.cdt.core.console" is shared
 * state: each flow sets it before creating handlers, because handler constructors read it once to
 * choose where output goes.
 */
package com.zalrato.vivante.ide.internal;

import com.zalrato.vdt.core.BufferConsole;
import com.zalrato.vdt.core.HeadlessGraphBinaryProcess;
import com.zalrato.vdt.core.HeadlessProfileProcess;
import com.zalrato.vdt.core.HeadlessProfileProcessMonitor;
import com.zalrato.vdt.core.HeadlessRunApplicationProcess;
import com.zalrato.vdt.core.HeadlessRunProcess;
import com.zalrato.vdt.managedbuilder.core.NNModelBuilder;
import com.zalrato.vdt.managedbuilder.core.NewInferenceProjectFromModelMessages;
import com.zalrato.vdt.vanalyzer.ui.actions.HeadlessExportFrameDataProcess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.AbstractProcessHandler;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.HeadlessBuilder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Entry point for the headless application; all flows run on the calling thread and share the two
 * builder instances below.
 */
public class CommandProcessor implements IApplication {

	/**
	 * Only consulted in changeNNProjectBuildSettings, to decide whether a BuildException's stack
	 * trace is printed.
	 */
	boolean DEBUG = false;
	
	/**
	 * Flow codes returned by buildProjectOprationType and switched on in start for the mbuild
	 * command.
	 */
	private static final int QUANTIZATION_OP = 1;
	private static final int PRE_QUANTIZATION_OP = 2;
	private static final int GENERATE_QUANT_DATA_OP = 3;
	private static final int NORMAL_OP = 4;
	
	/**
	 * Exit objects handed back from start; ERROR is the boxed 1 returned by the failure paths
	 * detected in this class.
	 */
	public static final Integer ERROR = 1;
	public static final Integer OK = IApplication.EXIT_OK;
	
	/**
	 * Each row pairs a command-line flag with a command name; -build and -cleanBuild share
	 * "cbuild" because the full argument array goes on to the builder, which sees the original
	 * flag.
	 */
	private static final String[][] cmdsDescriptor = new String[][] {
			{ "-help", "help" },
			{ "-mbuild", "mbuild" },
			{ "-build", "cbuild" },
			{ "-cleanBuild", "cbuild" },
			{ "-profile", "profile" },
			{ "-gbuild", "gbuild" },
			{ "-vpreport", "vpreport" }
		};
	/**
	 * Boolean.valueOf yields true only for the value "true" in any letter case; any other value or
	 * an unset variable leaves the commands in ovxNNCmds disabled.
	 */
	private static final String ENV_SUPPORT_OVXNN = "VIVANTE_OVX_NN_ENABLE";
	/**
	 * Command names that parseArguments rejects and printHelp omits unless fSupportOVXNNCmd is
	 * true, leaving only help and vpreport available.
	 */
	private static final String[] ovxNNCmds = new String[] {
		"mbuild",
		"cbuild",
		"profile",
		"gbuild"
	};
	/**
	 * Set in start before parseArguments runs, since both the command filter and the help text
	 * depend on it.
	 */
	private boolean fSupportOVXNNCmd = false;
	
	/**
	 * Keys of the map built by getOneStopQuantizationArguments, one argument array per stage of
	 * the one-stop flow.
	 */
	private static final String BUILD_PRE_QUANTIZATION_PROJECT_OPTION_CATEGORY = "buildPrequantProject";
	private static final String QUANTIZATION_OPTION_CATEGORY = "quant";
	private static final String BUILD_OPTION_CATEGORY = "build";
	private static final String RUN_OPTION_CATEGORY = "run";

	
	/**
	 * Shared builders: mBuilder creates model projects and cBuilder compiles them; createNNProject
	 * and buildNNProject only delegate to them.
	 */
	NNModelBuilder mBuilder = new NNModelBuilder();
	HeadlessBuilder cBuilder = new HeadlessBuilder();

	/**
	 * Succeeds only when a workspace location was given and this process obtains its lock; lock()
	 * returns false when another process already holds it, and each failure prints its own
	 * message.
	 */
	private boolean checkInstanceLocation() {
		Location instanceLoc = Platform.getInstanceLocation();
		if (instanceLoc == null || !instanceLoc.isSet()) {
			System.err.println(CommandProcessorMessages.CommandProcessor_MustSpecifyWorkspace);
			return false;
		}

		try {
			if (instanceLoc.lock()) {
				return true;
			} else {
				System.err.println(CommandProcessorMessages.CommandProcessor_WorkspaceInUse);
				return false;
			}
		} catch (IOException e) {
			System.err.println(CommandProcessorMessages.CommandProcessor_CouldntLockWorkspace);
			return false;
		}
	}
	
	/**
	 * Returns a map with "cmd" holding a one-element array with the command name and "args"
	 * holding the untouched argument array, or null after printing the error, the arguments and
	 * the help text. For example, {"-profile","p"} with the environment flag off yields "profile",
	 * which the filter then clears, so the call fails as an invalid argument.
	 */
	public HashMap<String, String[]> parseArguments(IApplicationContext context) {
		String[] args = (String[])context.getArguments().get("application.args");
		
		HashMap<String, String[]> results = new HashMap<String, String[]>(2);
		try {
			if (args == null || args.length == 0)
				throw new Exception( CommandProcessorMessages.CommandProcessor_no_arguments);
			if (args.length < 1)
				throw new Exception( CommandProcessorMessages.CommandProcessor_invalid_argument);
			String cmd = null;
// The labeled break stops both loops at the first recognized flag, so argument order decides:
// {"-vpreport","-help"} selects "vpreport".
loop:		for (String arg : args) {
				for (String[] cmdDesc : cmdsDescriptor) {
					if (arg.equals(cmdDesc[0])) {
						cmd = cmdDesc[1];
						break loop;
					}
				}
			}
			
			// Clears a command that is in ovxNNCmds when the feature is off, so it is reported
			// exactly like an unknown flag.
			if (!fSupportOVXNNCmd && cmd != null) {
				for (String ovxNNCmd : ovxNNCmds) {
					if (cmd.equals(ovxNNCmd)) {
						cmd = null;
						break;
					}						
				}
			}

			if (cmd == null)
				throw new Exception(CommandProcessorMessages.CommandProcessor_invalid_argument);
			
			String[] cmds = new String[1];
			cmds[0] = cmd;
			results.put("cmd", cmds);
			results.put("args", args);
		} catch (Exception e) {
			System.err.print(CommandProcessorMessages.CommandProcessor_Error + e.getMessage());
			if (args != null) {
				// Arrays.toString gives "[a, b]"; cutting off the first and last characters prints
				// the arguments as "a, b".
				String arguments = Arrays.toString(args);
				if (arguments.length() >= 2) {
					arguments = arguments.substring(1, arguments.length() - 1);
				} else {
					arguments = "";
				}
				System.err.println(arguments);
			}
			printHelp();
			return null;
		}

		return results;
	}

	/**
	 * The usage lines for NN commands and their options are printed only when fSupportOVXNNCmd is
	 * set; the vpreport lines are always printed.
	 */
	private void printHelp() {
		System.err.println(CommandProcessorMessages.CommandProcessor_usage);
		if (fSupportOVXNNCmd) {
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_mbuild);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_build);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_rebuild);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_profile);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_graph);
		}
		System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_vpreport);
		System.err.println();
		
		if (fSupportOVXNNCmd) {
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_option);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_mbuild_option);
			System.err.print(CommandProcessorMessages.CommandProcessor_usage_command_mbuild_option2);
			System.err.print(CommandProcessorMessages.CommandProcessor_usage_command_mbuild_option3);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_mbuild_option4);
			
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_profile_option);
			System.err.print(CommandProcessorMessages.CommandProcessor_usage_command_profile_option2);
			System.err.print(CommandProcessorMessages.CommandProcessor_usage_command_profile_option3);
			System.err.print(CommandProcessorMessages.CommandProcessor_usage_command_profile_option4);
			System.err.print(CommandProcessorMessages.CommandProcessor_usage_command_profile_option5);
			System.err.print(CommandProcessorMessages.CommandProcessor_usage_command_profile_option6);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_profile_option7);
			
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_graph_option);
			System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_graph_option2);
		}
		System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_vpreport_option);
		System.err.println(CommandProcessorMessages.CommandProcessor_usage_command_vpreport_option2);
	}
    @Override
    public Object start(IApplicationContext context) throws Exception {
    	// A missing or locked workspace ends the run right after the message, with ERROR as the exit
    	// object.
    	if (!checkInstanceLocation()) {
			return ERROR;
		}
    	Object objResult = OK;

    	// The environment flag must be read before parseArguments, which filters commands by it.
    	String supportOVXNN = System.getenv(ENV_SUPPORT_OVXNN);
    	if (Boolean.valueOf(supportOVXNN))
    		fSupportOVXNNCmd = true;
    	
    	HashMap<String, String[]> arguments;
		if ((arguments = parseArguments(context)) == null) {
			return ERROR;
		}

		// Defaults to the system console only when no value was given; the handlers later compare
		// this property to decide between buffered output and direct printing.
		if (System.getProperty("org.eclipse.cdt.core.console") == null) {
			System.setProperty("org.eclipse.cdt.core.console", "org.eclipse.cdt.core.systemConsole");
		}
		String cmd = arguments.get("cmd")[0];
		
		try {
	    	if (cmd.equals("mbuild")) {
	    		// The flow is chosen by the first of -quant, -prequant or -genQuantData found in
	    		// the arguments, falling back to plain project creation.
	    		int opType = buildProjectOprationType(arguments.get("args"));
	    		switch (opType) {
	    		case QUANTIZATION_OP:
					objResult = buildQuantizedNNProject(context, arguments.get("args"));
					break;
				case PRE_QUANTIZATION_OP:
					objResult = buildPrequantizedNNProject(context, arguments.get("args"));
					break;
				case GENERATE_QUANT_DATA_OP:
					objResult = buildQuantizedNNProjectData(context, arguments.get("args"));
					break;
				case NORMAL_OP:
				default:
					objResult = buildNNProject(context, arguments.get("args"));
					break;
				}
	    	} else if (cmd.equals("cbuild")) {
	    		// A null handler is passed, so progress and output for cbuild are left to
	    		// HeadlessBuilder itself.
	    		objResult = cBuilder.start0(context, arguments.get("args"), null);
	    	} else if (cmd.equals("profile")) {
	    		// The profile run starts only when the process reports status 0 after
	    		// construction.
	    		HeadlessProfileProcess profileP = new HeadlessProfileProcess(arguments.get("args"));
	    		if (profileP.getStatus() == 0)
	    			objResult = profileP.StartProfile();
	    		else
	    			objResult = ERROR;
	    	} else if (cmd.equals("gbuild")) {
	    		// Graph-binary generation is driven with its own progress monitor configured with
	    		// a 0 to 100 range and the "Progress:" label.
	    		objResult = new HeadlessGraphBinaryProcess(arguments.get("args")).start0(new HeadlessProfileProcessMonitor(0.0, 100.0, 23L, "Progress:", false));
	    	} else if (cmd.equals("h")) {
	    		printHelp();
	    	} else if (cmd.equals("vpreport")) {
	    		objResult = new HeadlessExportFrameDataProcess(arguments.get("args")).start();
	    	} else if (cmd.equals("help")) {
	    		printHelp();
	    	} else {
	    		throw new Exception(CommandProcessorMessages.CommandProcessor_unknown_argument + cmd);
	    	}
		} catch (Exception ex){
			if (ex.getMessage() == null) {				
				System.err.printf(CommandProcessorMessages.CommandProcessor_message_occur_command_exception);
				objResult = ERROR;
			} else {
				System.err.printf(CommandProcessorMessages.CommandProcessor_message_command_exception, ex.getMessage());
				objResult = ERROR;
			}
		}
		
        return objResult;
    }
	
    /**
     * Called by the platform when it shuts the application down; it only writes a line to stderr.
     */
    @Override
	public void stop() {
		System.err.println("ddfdfd");
	}

    /**
     * Scans the arguments left to right and returns the code of the first matching flag. For
     * example, {"-mbuild","p","-prequant","-quant"} returns PRE_QUANTIZATION_OP.
     */
    private int buildProjectOprationType(String[] args) {
    	for (String arg : args) {
    		if ("-quant".equals(arg))
    			return QUANTIZATION_OP;
    		else if ("-prequant".equals(arg))
    			return PRE_QUANTIZATION_OP;
    		else if ("-genQuantData".equals(arg))
    			return GENERATE_QUANT_DATA_OP;
    	}
    	return NORMAL_OP;
    }
    /**
     * Creates a model project with a buffered console. The console property is set before the
     * handler is built, so the handler writes into the buffer, which handleProcessDone or
     * handleProcessCancelled then copies to stdout and stderr.
     */
    private Object buildNNProject(IApplicationContext context, String[] args) throws Exception {
		Object result = OK;
		/* Set console type */
		System.setProperty("org.eclipse.cdt.core.console", "org.eclipse.cdt.core.BufferConsole");
		BufferConsole console = new BufferConsole(true);
		
		NullProgressMonitor monitor = new NullProgressMonitor();
		// The parent is a NullProgressMonitor, so the 100 ticks only let the handler count
		// progress; nothing is displayed.
		AbstractProcessHandler handler = new QuantizationProgressHandler(new SubProgressMonitor(monitor, 100), console);
		
		try {
			result = createNNProject(context, args, handler);
		} catch (Exception e) {
			handleProcessCancelled(monitor, console);
			throw e;
		}
		
		// Compared by identity with OK, so only that same object counts as success; any other
		// result cancels the monitor.
		if(result == OK)
			handleProcessDone(monitor, console);
		else
			handleProcessCancelled(monitor, console);
		return result;
	}
    
    /**
     * Two stages on a 100-tick monitor: generating quantization data takes 75 ticks, then
     * quantizing the project takes 25. Either stage's failure cancels, dumps the console and
     * returns its result right away.
     */
    private Object buildQuantizedNNProject(IApplicationContext context, String[] args) throws Exception {
		Object result = OK;
		// Setting outputTotalTime to "false" makes QuantizationProgressHandler drop the child's
		// "total time:" and "Time consumed:" lines, so only the overall time written below
		// appears.
		System.setProperty("org.eclipse.cdt.core.console.outputTotalTime", "false");
		long start = System.currentTimeMillis();
		System.setProperty("org.eclipse.cdt.core.console", "org.eclipse.cdt.core.BufferConsole");
		IConsole console = new BufferConsole(true);
		
		final boolean showTotalBar = true;
		HeadlessProfileProcessMonitor monitor = new HeadlessProfileProcessMonitor(0.0, 100.0, 100L, "Progress:", showTotalBar);
		
		try {
			if(!(result = generateQuantizeNNProjectData(context, args, new QuantizationProgressHandler(new SubProgressMonitor(monitor, 75), console))).equals(OK)) {
				handleProcessCancelled(monitor, console);
				return result;
			}
			
			if(!(result = quantizeNNProject(context, args, new QuantizationProgressHandler(new SubProgressMonitor(monitor, 25), console))).equals(OK)) {
				handleProcessCancelled(monitor, console);
				return result;
			}
		} catch (Exception e) {			
			handleProcessCancelled(monitor, console);
			throw e;
		}
		
		long end = System.currentTimeMillis();
		 
		try {
			// Written into the buffered console so handleProcessDone prints it together with the
			// captured stage output.
			console.getOutputStream().write(String.format("total time: %dms\n", end - start).getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		handleProcessDone(monitor, console);

		return result;
	}
    
    /**
     * Creates a pre-quantization project. The console is null, so PreQuantProgressHandler prints
     * output lines straight to stdout and both handleProcess calls only update the monitor.
     */
    private Object buildPrequantizedNNProject(IApplicationContext context, String[] args) throws Exception {
		Object result = OK;
		
		NullProgressMonitor monitor = new NullProgressMonitor();
		IConsole console = null;
		AbstractProcessHandler handler;
		
		try {
			handler = new PreQuantProgressHandler(new SubProgressMonitor(monitor, 60), console);
			if(!(result = createNNProject(context, args, handler)).equals(OK)) {
				handleProcessCancelled(monitor, console);
				return result;
			}
			
			// Marks the handler's 60-tick sub-monitor finished before the parent monitor is closed
			// in handleProcessDone.
			handler.getMonitor().done();
		} catch (Exception e) {
			handleProcessCancelled(monitor, console);
			throw e;
		}

		handleProcessDone(monitor, console);
		return result;
	}
    
    /**
     * The one-stop flow: it creates a pre-quantization project, builds it, runs it, and always
     * deletes it afterwards. The project name is the argument after -mbuild, or "" when that flag
     * is absent.
     */
    private Object buildQuantizedNNProjectData(IApplicationContext context, String[] args) throws Exception {
    	String name = "";
    	for (int index = 0; index < args.length; index++) {
			if ("-mbuild".equals(args[index])) {
				name = args[index + 1];
				break;
			}
		}
    	
		Object result = OK;
		
		System.setProperty("org.eclipse.cdt.core.console.outputTotalTime", "false");
		long start = System.currentTimeMillis();
		
		// Splits the one command line into the argument arrays for each stage; an unknown flag
		// throws here, before any stage starts.
		HashMap<String, String[]> arguments = getOneStopQuantizationArguments(args);
		
		String[] prequantArguments;
		String[] buildArguments;
		String[] runArguments;
		
		// The three stages below take 20, 20 and 18 ticks of this monitor.
		final HeadlessProfileProcessMonitor monitor = new HeadlessProfileProcessMonitor(0.0, 100.0, 60L, "Progress:", true, false);
		IConsole console = null;
		AbstractProcessHandler handler;
		
		try{
			// pre-quantization
			handler = new PreQuantProgressHandler(new SubProgressMonitor(monitor, 20), console);
			
			prequantArguments = arguments.get(BUILD_PRE_QUANTIZATION_PROJECT_OPTION_CATEGORY);
			if(!(result = createNNProject(context, prequantArguments, handler)).equals(OK)) {
				handleProcessCancelled(monitor, console);
				return result;
			}
			
			handler.getMonitor().done();
	
			// build project
			handler = new PreQuantProgressHandler(new SubProgressMonitor(monitor, 20), console);
			
			// The build arguments start with "-build <name>/Release", so cBuilder compiles the
			// Release configuration of the project just created.
			buildArguments = arguments.get(BUILD_OPTION_CATEGORY);
			if(!(result = buildNNProject(context, buildArguments, handler)).equals(OK)) {
				handleProcessCancelled(monitor, console);
				return result;
			}
			
			handler.getMonitor().done();
			
			// run project
			handler = new RunPreQuantNNProjectProgressHandler(new SubProgressMonitor(monitor, 18), console);
			
			// The run arguments start with the model data file name, which runNNProject prefixes
			// with the project's src path.
			runArguments = arguments.get(RUN_OPTION_CATEGORY);
			if(!(result = runNNProject(context, runArguments, handler)).equals(OK)) {
				handleProcessCancelled(monitor, console);
				return result;
			}
			
			handler.getMonitor().done();
		} catch (Exception e) {
			handleProcessCancelled(monitor, console);
			throw e;
		} finally {
			// Runs on success, on early return and on exception, so the temporary project never
			// outlives this call.
			deleteNNProject(name);
		}
		
		
		long end = System.currentTimeMillis();

		// console is null in this method, so the total time is printed to stdout only when the
		// system console is selected.
		if (console != null) {
			try {
				console.getOutputStream().write(String.format("total time: %dms\n", end - start).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		} else {
			if("org.eclipse.cdt.core.systemConsole".equals(System.getProperty("org.eclipse.cdt.core.console"))) {
				System.out.println(String.format("total time: %dms\n", end - start));
			}
		}
		
		handleProcessDone(monitor, console);
		return result;
	}
	 
    /**
     * Runs the external tool, named by the first element of the command line, to produce a
     * quantization data file, then checks that the file exists. The command line is that name,
     * "-data", a quantws folder under the workspace .metadata, then the arguments, with -quant
     * replaced by -genQuantData. For example,
     * {"-mbuild","p","-model","My-net.pb","-quant","a","out"} becomes name, -data,
     * <ws>/.metadata/quantws, -mbuild, p, -model, My-net.pb, -genQuantData, a, out. The expected
     * file is then out/my_net.vqt.
     */
    public Object generateQuantizeNNProjectData(IApplicationContext context, String[] args, AbstractProcessHandler handler) throws Exception {
		List<String> argumentList = new ArrayList<String>();
		String name = "";
		
		argumentList.add("acuityc");
		argumentList.add("-data");

		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IPath quantwsLocation = ws.getRoot().getLocation().append(".metadata").append("quantws");
		argumentList.add(quantwsLocation.toString());
		
		String dir = "";
		
		for(int i = 0 ; i < args.length ; i++) {
			if (args[i].equals("-quant")) {
				argumentList.add("-genQuantData");
				
				int index;
				List<String> argList = new ArrayList<String>();
				// Collects the values after -quant up to the next dash argument without advancing
				// i, so those same values are also appended unchanged by the else branch on later
				// passes.
				for(index = i ; (index + 1) < args.length && !(args[index + 1].startsWith("-")) ; index++) {
					argList.add(args[index + 1]);
				}
				
				// The second value after -quant names the output directory; with fewer than two
				// values dir stays "".
				if (argList.size() > 1) {
					dir = argList.get(1);
				}
			} else {
				argumentList.add(args[i]);
				if(args[i].equals("-model")) {
					String s = args[i + 1];
					// Spaces and hyphens become underscores and everything from the first dot on
					// is cut, so "My-net.v2.pb" gives "My_net"; a name like ".pb" becomes empty
					// and the method returns ERROR.
					name = new File(s).getName().replaceAll("[ -]", "_");
					
					int index = name.indexOf(".");
					if (index >= 0)
						name = name.substring(0, index);
					
					if(name.length() == 0) {						
						try {
							// fail to open model file
							if(handler.getMonitor() != null)
								handler.getMonitor().setCanceled(true);

							if(handler.getConsole() != null)
								handler.getConsole().getOutputStream().write("Error: Invaid model file.\n".getBytes());
						} catch (IOException e) {
						} catch (CoreException e) {
						}
						return ERROR;
					}
				}
			}
		}
		
		File file = new File(dir);
		if(!file.exists())
			file.mkdirs();
		
		// Any old file is deleted first, so the file existing after the run shows that this run
		// wrote it.
		file = new File(new Path(dir).append(name.toLowerCase().concat(".vqt")).toString());
		
		if (file.exists() && !file.delete()) {
			if(handler.getConsole() != null)
				try {
					handler.getConsole().getOutputStream().write("Warning: A quantization data file already exists.\n".getBytes());
				} catch (IOException e) {
				} catch (CoreException e) {
				}
		}
		
		IProgressMonitor monitor = handler.getMonitor();
		monitor.beginTask("generate quantization data", 100);
		
		HeadlessRunApplicationProcess headlessProcess = new HeadlessRunApplicationProcess(argumentList.toArray(new String[0]));
		HashMap<String, String> map = new HashMap<String, String>();
		// The child gets a copy of the native environment with the variables removed by
		// filterEnvs.
		headlessProcess.cacheNativeEnvironment(map);
		filterEnvs(map);
		
		Object result = headlessProcess.StartProgram(handler, map); 
		
		// A child that reports OK but leaves no data file is turned into ERROR, after its captured
		// output and an error line are written out.
		if (result.equals(OK)) {
			String outBuff;
			outBuff = handler.getConsole().getOutputStream().readBuffer();
			if(!file.exists()) {
				try {
					monitor.setCanceled(true);
					if(handler.getConsole() != null) {
						handler.getConsole().getOutputStream().write(outBuff.getBytes());
						handler.getConsole().getOutputStream().write("Error: Fail to generate quantization data file.\n".getBytes());
						handler.getConsole().getOutputStream().flush();
					}
				} catch (IOException e) {
				} catch (CoreException e) {
				}
				return ERROR;
			}
		}
		
		return result;
	}

	/**
	 * Drops every variable whose name starts with VIV_, NN_ or VSIMULATOR_; removal goes through
	 * the iterator so the map can change during the loop.
	 */
	private void filterEnvs(HashMap<String, String> map) {
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		Map.Entry<String, String> ent = null;
		String key = null;
		while(it.hasNext()) {
			ent = it.next();
			key = ent.getKey();
			if (key.startsWith("VIV_") ||
				key.startsWith("NN_") ||
				key.startsWith("VSIMULATOR_")) {
				it.remove();
			}
		}
	}

	/**
	 * Re-splits the same arguments and passes the quantization array, which ends with -quant2u8
	 * and the .vqt path, to mBuilder. Any failure or exception marks the handler's monitor as
	 * cancelled.
	 */
	private Object quantizeNNProject(IApplicationContext context, String[] args, AbstractProcessHandler handler) throws Exception {
		Object result = OK;
		HashMap<String, String[]> arguments = getOneStopQuantizationArguments(args);
		try {
			result = createNNProject(context, arguments.get(QUANTIZATION_OPTION_CATEGORY), handler);
		} catch (Exception e) {
			if(handler != null)
				handler.getMonitor().setCanceled(true);
			throw e;
		}
		
		if(result != OK && handler != null)
			handler.getMonitor().setCanceled(true);

		return result;
	}
	
	/**
	 * Looks up the configuration whose name is exactly "Release" (the whole name must match),
	 * finds the tool derived from the given superclass id and sets its optimization-level option
	 * to the "most" value.
	 */
	private void changeNNProjectBuildSettings(String projectName) {
		// -------------- Change build configuration -----------------
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject iProject = root.getProject(projectName);

		boolean apply = false;
		ICProjectDescription prjDescription = CoreModel.getDefault()
				.getProjectDescription(iProject, apply);

		// Get release configuration
		ICConfigurationDescription[] configDes = prjDescription
				.getConfigurations();
		ICConfigurationDescription myConfigDes = null;
		Pattern pat = Pattern.compile("Release");

		for (ICConfigurationDescription configuration : configDes) {
			Matcher mat = pat.matcher(configuration.getName());
			if (mat.matches()) {
				myConfigDes = configuration;
				break;
			}
		}
		if (null == myConfigDes) {
			System.out.println("Specified project's configuration not found.");
		}

		String myToolId = "cdt.managedbuild.tool.gnu.cpp.compiler.mingw.openvx.exe.release";
		ITool[] myTools = ManagedBuildManager.getConfigurationForDescription(
				myConfigDes).getRootFolderInfo().getToolChain()
				.getToolsBySuperClassId(myToolId);

		try {
			IOption op = myTools[0]
					.getOptionBySuperClassId("gnu.cpp.compiler.mingw.openvx.exe.release.option.optimization.level");
			op.setValue("gnu.cpp.compiler.optimization.level.most");
		} catch (BuildException e1) {
			if(DEBUG)
				e1.printStackTrace();
		}
	}
	
	private Object createNNProject(IApplicationContext context, String[] args, AbstractProcessHandler handler) throws Exception{
		return mBuilder.start0(context, args, handler);
	}
	
	private Object buildNNProject(IApplicationContext context, String[] args, AbstractProcessHandler handler) throws Exception{
		return cBuilder.start0(context, args, handler);
	}
	
	/**
	 * Finds the project named after -profile or -run and prefixes the first non-dash argument with
	 * "<project location>/src/". For example, {"p.data","-run","p"} becomes
	 * {"<loc>/src/p.data","-run","p"}. The caller's array is changed in place.
	 */
	private Object runNNProject(IApplicationContext context, String[] args, AbstractProcessHandler handler) throws Exception{
		
		// Find output location of the project
		String projectName = "";
		for(int index = 0 ; index < args.length ; index++) {
			if("-profile".equals(args[index])) {
				projectName = args[index + 1];
				break;
			} else if("-run".equals(args[index])) {
				projectName = args[index + 1];
				break;
			}
		}
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);
		IPath projectLocation = project.getLocation();
		String projectLocationPath = new StringBuilder(projectLocation.toString()).append("/src/").toString();
		
		// prefix the first non-option argument with the project source path
		for(int index = 0 ; index < args.length ; index++) {
			if (!args[index].startsWith("-")) {
				args[index] = new StringBuilder(projectLocationPath).append(args[index]).toString(); 
				break;
			}
		}
		
		return new HeadlessRunProcess(args).StartProgram(handler);
	}
	
	/**
	 * Deletes the project and its contents (the force flag is true). When no projects remain, it
	 * also removes the whole workspace root folder from disk.
	 */
	private void deleteNNProject(String projectName) throws Exception {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);
		
		// delete project
		project.delete(true, null);
		
		if (root.getProjects() == null || root.getProjects().length == 0) {
			deleteFolder(root.getLocation().toFile());
		}
	}
	
	/**
	 * Deletes depth first, so each directory is emptied before its own delete. Anything that
	 * cannot be deleted now is scheduled with deleteOnExit for JVM exit.
	 */
	private void deleteFolder(File folder) {
		if (!folder.exists())
			return;
		
		if (folder.isDirectory()) {
			String[] children = folder.list();
	        for (int i = 0; i < children.length; i++) {
	        	deleteFolder(new File(folder, children[i]));
	        }
	        
	        if(!folder.delete())
	        	folder.deleteOnExit();
		
		} else if (folder.isFile()) {
			if (!folder.delete())
				folder.deleteOnExit();
		}
	}
	
	/**
	 * Splits one command line into four arrays keyed by the category constants. For
	 * {"-mbuild","p","-model","a/My net.pb","-genQuantData","x","dir","-target","t"}: prequant is
	 * -mbuild p -model "a/My net.pb" -target t -prequant -refmain; build is -build p/Release; run
	 * is My_net.data -run p x dir -vcfg t; quant is -mbuild p -model "a/My net.pb" -target t
	 * -quant2u8 dir/my_net.vqt.
	 */
	private HashMap<String, String[]> getOneStopQuantizationArguments(String[] args) throws Exception {
		HashMap<String, String[]> arguments = new HashMap<String, String[]>(4);

		List<String> prequantList = new ArrayList<String>();
		List<String> buildList = new ArrayList<String>();
		List<String> runList = new ArrayList<String>();
		List<String> dataList = new ArrayList<String>();
		List<String> quantList = new ArrayList<String>();
		
		String modelName = "";
		String mdataName = "";
		int index, p;
		
		for(index = 0 ; index < args.length ; index++) {
			// project name
			if(("-mbuild".equals(args[index]) && !args[index + 1].startsWith("-"))) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				buildList.add("-build");
				buildList.add(new StringBuilder(args[index + 1]).append("/Release").toString());
				runList.add("-run");
				runList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				index++;
			}
			
			// model file
			else if("-model".equals(args[index]) && !args[index + 1].startsWith("-")) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				String s = args[index + 1];
				s = s.replaceAll("[ -]", "_");
				// The name is derived as in generateQuantizeNNProjectData, so the .vqt path given
				// to the quantize stage matches the file that stage writes.
				modelName = new Path(s).lastSegment();
				
				int jndex = modelName.indexOf(".");
				if (jndex >= 0)
					modelName = modelName.substring(0, jndex);
				index++;
			}
			
			// model data
			else if("-mdata".equals(args[index]) && !args[index + 1].startsWith("-")) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				mdataName = new Path(args[index + 1]).lastSegment();
				index++;
			}
			
			// model author
			else if("-author".equals(args[index]) && !args[index + 1].startsWith("-")) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				index++;
			}
			
			// model copyright
			else if("-copyright".equals(args[index]) && !args[index + 1].startsWith("-")) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				index++;
			}
			
			// ref main
			else if("-refmain".equals(args[index])) {
				prequantList.add(args[index]);
				quantList.add(args[index]);
			}
			
			else if("-nooptapi".equals(args[index])) {
				prequantList.add(args[index]);
				quantList.add(args[index]);
			}
			
			else if("-no-concat-fusion".equals(args[index])) {
				quantList.add(args[index]);
			}
			
			else if("-graphbin".equals(args[index])) {
				quantList.add(args[index]);
			}
			
			else if("-nogenuser".equals(args[index])) {
				quantList.add(args[index]);
			}
			
			else if("-target".equals(args[index]) && !args[index + 1].startsWith("-")) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				runList.add("-vcfg");
				runList.add(args[index + 1]);
				index++;
			}
			
			// input shape
			else if("-inshape".equals(args[index]) && !args[index + 1].startsWith("-")) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				index++;
			}
			
			// output id
			else if("-outid".equals(args[index]) && !args[index + 1].startsWith("-")) {
				prequantList.add(args[index]);
				prequantList.add(args[index + 1]);
				quantList.add(args[index]);
				quantList.add(args[index + 1]);
				index++;
			}
			
			// quantization data file
			else if("-quant".equals(args[index])) {
				// Consumes every following non-dash value and leaves index on the last one, so the
				// loop's increment resumes at the next flag.
				for(p = index ;(p + 1) < args.length && !(args[p + 1].startsWith("-")) ; p++) {
					runList.add(args[p + 1]);
					dataList.add(args[p + 1]);
				}
				index = p;
			}
			
			// pre-quantization data files
			else if("-prequant".equals(args[index])) {
				for(p = index ;(p + 1) < args.length && !(args[p + 1].startsWith("-")) ; p++) {
					runList.add(args[p + 1]);
				}
				index = p;
			}
			
			// data file path
			else if("-genQuantData".equals(args[index])) {
				for(p = index ;(p + 1) < args.length && !(args[p + 1].startsWith("-")) ; p++) {
					runList.add(args[p + 1]);
					dataList.add(args[p + 1]);
				}
				index = p;
			}
			
			// pre-quantization
			else if("-quant-opt-equalize".equals(args[index])) {
				prequantList.add(args[index]);
				quantList.add(args[index]);
			}
			
			// pre-quantization with multiply
			else if("-quant-opt-multiequalize".equals(args[index])) {
				prequantList.add(args[index]);
				quantList.add(args[index]);
			}
			
			// relu clip
			else if("-quant-opt-clip".equals(args[index])) {
				quantList.add(args[index]);
			}
			
			// per channel quantization
			else if("-quant-opt-perchannel".equals(args[index])) {
				prequantList.add(args[index]);
				quantList.add(args[index]);
			}

			// import
			else if("-import".equals(args[index])) {
				// These flags consume the next argument as their value; the flag and that value are
				// added to the build list.
				buildList.add(args[index]);
				index++;
				buildList.add(args[index]);
			}
			
			// import all
			else if("-importAll".equals(args[index])) {
				buildList.add(args[index]);
				index++;
				buildList.add(args[index]);
			}
			
			// build
			else if("-build".equals(args[index])) {
				buildList.add(args[index]);
				index++;
				buildList.add(args[index]);
			}
			
			// clean build
			else if("-cleanBuild".equals(args[index])) {
				buildList.add(args[index]);
				index++;
				buildList.add(args[index]);
			}
			
			// include gcc
			else if(args[index].startsWith("-I") || args[index].startsWith("-L")) {
				buildList.add(args[index]);
				index++;
				buildList.add(args[index]);
			}
			
			// include g++
			else if(args[index].startsWith("-include")) {
				buildList.add(args[index]);
				index++;
				buildList.add(args[index]);
			}
			
			// config
			else if("-vcfg".equals(args[index])) {
				// Run-time flags are copied with their value, in order, into the run list.
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			// log file
			else if("-vlog".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			// vdr - read data
			else if("-vdr".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			// vdw - write data
			else if("-vdw".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			// vdt - data type
			else if("-vdt".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			else if("-var".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			// vaw - metrics read when exit
			else if("-vaw".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			// vat - metrics read at draw
			else if("-vat".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			else if("-vl2".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			else if("-vas".equals(args[index])) {
				runList.add(args[index]);
				index++;
				runList.add(args[index]);
			}
			
			else {
				throw new Exception(NewInferenceProjectFromModelMessages.unknown_argument + args[index]);
			}
		}

		// As in generateQuantizeNNProjectData, the second data value is the directory for the .vqt
		// file; with fewer than two it stays "", giving a relative file name.
		String prequantDirectory = "";
		if(dataList.size() > 1) {
			prequantDirectory = dataList.get(1);
		}
		// The pre-quantization list always ends with -prequant, and -refmain is added below unless
		// the user already gave it.
		prequantList.add("-prequant");
		quantList.add("-quant2u8");
		quantList.add(new Path(prequantDirectory).append(modelName.toLowerCase().concat(".vqt")).toString());
		
		// Without -mdata the data file defaults to "<model name>.data", keeping the model name's
		// original case.
		if(!prequantList.contains("-mdata"))
			mdataName = new StringBuilder(modelName).append(".data").toString();
		
		if(!prequantList.contains("-refmain"))
			prequantList.add("-refmain");
		
		// Placed first so that runNNProject, which prefixes the first non-dash argument, turns it
		// into a path inside the project's src folder.
		runList.add(0, mdataName);
		
		arguments.put(BUILD_PRE_QUANTIZATION_PROJECT_OPTION_CATEGORY, prequantList.toArray(new String[prequantList.size()]));
		arguments.put(QUANTIZATION_OPTION_CATEGORY, quantList.toArray(new String[quantList.size()]));
		arguments.put(BUILD_OPTION_CATEGORY, buildList.toArray(new String[buildList.size()]));
		arguments.put(RUN_OPTION_CATEGORY, runList.toArray(new String[runList.size()]));

		return arguments;
	}

	/**
	 * Marks the monitor cancelled, then copies the buffered output to stdout and, when the console
	 * has a separate error stream, its buffer to stderr. After that it pauses 500 ms. A null
	 * console skips everything except the cancel.
	 */
	private void handleProcessCancelled(IProgressMonitor monitor, IConsole console) {
		if (monitor != null) {
			monitor.setCanceled(true);
		}

		if (console != null) {
			try {
				console.getOutputStream().flush();
				String outBuff = console.getOutputStream().readBuffer();
				System.out.println(outBuff);
				if (console.getOutputStream() != console.getErrorStream()) {
					console.getErrorStream().flush();
					outBuff = console.getErrorStream().readBuffer();
					System.err.println(outBuff);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
			try {
				Thread.currentThread().sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as handleProcessCancelled but finishes the monitor with done() instead of cancelling
	 * it.
	 */
	private void handleProcessDone(IProgressMonitor monitor, IConsole console) {
		if (monitor != null) {
			monitor.done();
		}

		if (console != null) {
			try {
				console.getOutputStream().flush();
				String outBuff = console.getOutputStream().readBuffer();
				System.out.println(outBuff);
				if (console.getOutputStream() != console.getErrorStream()) {
					console.getErrorStream().flush();
					outBuff = console.getErrorStream().readBuffer();
					System.err.println(outBuff);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
			try {
				Thread.currentThread().sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Handles child output for the create and generate stages. Stdout lines matching the progress
	 * pattern advance the monitor; other lines go to the console buffer, or to stdout when
	 * writeOutput is false. Stderr lines go to the console's error stream or to System.err.
	 */
	private class QuantizationProgressHandler extends AbstractProcessHandler {
		
		/**
		 * Group 5 holds the percentage digits. "Progress:====> 40%" gives "40", and any text after
		 * the percent sign is allowed through the final group.
		 */
		private final String regEx = "(^Progress:(=)*(>)?([\\|-|/|\\|])? ((\\d)*)%)(.*)";
	    Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
	    
		/**
		 * Percentage already reported to the monitor; each handler instance starts at zero, which
		 * is why every stage gets a new handler.
		 */
		private float lastRate = 0.0f;
		private String newLine;
		private boolean writeOutput = true;
	    
		public QuantizationProgressHandler(IProgressMonitor monitor, IConsole console) {
			super(monitor, console);
			
			if(System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)
				newLine = "\r\n";
			else
				newLine = "\n";
			
			// With the system console selected, lines are printed directly instead of being
			// buffered.
			if ("org.eclipse.cdt.core.systemConsole".equals(System.getProperty("org.eclipse.cdt.core.console"))) {
				writeOutput = false;
			}
		}

		@Override
		public synchronized void handleProcessConsole(String l, boolean isStdout) {
			// Empty and null lines are dropped before either stream is handled.
			if (l == null || "".equals(l))
				return;
			
			if(!isStdout) {
				if (writeOutput && console != null) {
					try {
						console.getErrorStream().write(l.getBytes());
						console.getErrorStream().write(newLine.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					} catch (CoreException e) {
						e.printStackTrace();
					}
				} else {
					System.err.println(l);
				}
				return;
			}
			
			Matcher matcher = pattern.matcher(l);
			
			if (matcher.matches()) {
				String buff = matcher.group(5);
				if (buff != null) {
					processMonitor(buff, monitor);
				}
			} else {
				// Timing lines are suppressed only while the caller has set outputTotalTime to
				// "false".
				String str = System.getProperty("org.eclipse.cdt.core.console.outputTotalTime", null);
				if (str != null && "false".equals(str.toLowerCase())) {
					if (l.startsWith("total time:") || l.startsWith("Time consumed:")) {
						return;
					}
				}
				
				if (writeOutput && console != null) {
					try {
						console.getOutputStream().write(l.getBytes());
						console.getOutputStream().write(newLine.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					} catch (CoreException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println(l);
				}
			}
		}
				
		/**
		 * Reports only the increase since the last call: 40% then 55% gives worked(40) then
		 * worked(15). Empty digits raise NumberFormatException, and a lower or repeated percentage
		 * gives a rate of zero or less; both leave the monitor unchanged.
		 */
		private void processMonitor(String buff, IProgressMonitor monitor) {
			double rate = - 1;
			try{
				rate = Integer.valueOf(buff) - lastRate;
			}catch(NumberFormatException e){
				
			}
			if (rate > 0) {
				int value = (int)rate;
				monitor.worked(value);
				lastRate += value;
			}
		}
	}

	/**
	 * Progress handler for the pre-quantization, build and run stages of the one-stop flow. Here
	 * the progress line must end at the percent sign, group 4 holds the digits, and isStdout is
	 * ignored, so stderr lines are treated like stdout.
	 */
	private class PreQuantProgressHandler extends AbstractProcessHandler {
		private final String regEx = "^Progress:(=)*(>)?([\\|-|/|\\|])? ((\\d)*)%$";
	    Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
	    
		private float lastRate = 0.0f;
		private boolean writeOutput = true;

		public PreQuantProgressHandler(IProgressMonitor monitor, IConsole console) {
			super(monitor, console);
			
			if ("org.eclipse.cdt.core.systemConsole".equals(System.getProperty("org.eclipse.cdt.core.console"))) {
				writeOutput = false;
			}
		}

		public synchronized void handleProcessConsole(String l, boolean isStdout) {
			if (l == null)
				return;

			Matcher matcher = pattern.matcher(l);
			if (matcher.matches()) {
				String buff = matcher.group(4);

				if (buff != null) {
					processMonitor(buff, monitor);
				}
			} else {
				// Buffered writes add no line separator, unlike QuantizationProgressHandler.
				if (writeOutput && console != null) {
					try {
						console.getOutputStream().write(l.getBytes());
					} catch (IOException e) {
					} catch (CoreException e) {
					}
				} else {
					System.out.println(l);
				}
			}
		}
		
		private void processMonitor(String buff, IProgressMonitor monitor) {
			double rate = - 1;
			try{
				rate = Integer.valueOf(buff) - lastRate;
			}catch(NumberFormatException e){
				
			}
			if (rate > 0) {
				int value = (int)rate;
				monitor.worked(value);
				lastRate += value;
			}
		}
	}
	
	/**
	 * Handler for the run stage: each output line starting with "input file" counts as one tick,
	 * and lines are otherwise passed through without progress parsing.
	 */
	private class RunPreQuantNNProjectProgressHandler extends AbstractProcessHandler {
	    private String newLine;
	    private boolean writeOutput = true;

		public RunPreQuantNNProjectProgressHandler(IProgressMonitor monitor, IConsole console) {
			super(monitor, console);
		
			// Windows hosts get CRLF separators when lines are written to the console buffer.
			if(System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)
				newLine = "\r\n";
			else
				newLine = "\n";
			
			if ("org.eclipse.cdt.core.systemConsole".equals(System.getProperty("org.eclipse.cdt.core.console"))) {
				writeOutput = false;
			}
		}

		@Override
		public synchronized void handleProcessConsole(String l, boolean isStdout) {
			
			if (l != null && l.startsWith("input file") && monitor != null)
				monitor.worked(1);
			// Timing lines are dropped only after the tick check, so a suppressed line can never
			// also be a progress tick.
			String str = System.getProperty("org.eclipse.cdt.core.console.outputTotalTime", null);
			if (str != null && "false".equals(str.toLowerCase())) {
				if (l != null && (l.startsWith("total time:") || l.startsWith("Time consumed:"))) {
					return;
				}
			}
			
			if (writeOutput && console != null && l != null && !"".equals(l)) {
				try {
					console.getOutputStream().write(l.getBytes());
					console.getOutputStream().write(newLine.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			} else {
				System.out.println(l);
			}
			
		}
	}
}
