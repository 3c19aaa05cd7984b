package com.lorrotor.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LaunchCommand {

	private static final String VMARG = "-vmargs"; //$NON-NLS-1$
	private static final String EMPTY = ""; //$NON-NLS-1$

	private static final String[] KNOWN_KEYS = { "-Xmx", "-Xms", "-Xmn", "-Xss", "-XX:MaxPermSize" }; //$NON-NLS-1$

	private final String executable;
	private Map<String, String> programArgs;
	private Map<String, String> vmArgs;
	private Map<String, String> envArgs;
	private final File workingDirectory;

	public LaunchCommand( String executable, File workingDirectory ) {
		programArgs = new LinkedHashMap<String, String>();
		vmArgs = new LinkedHashMap<String, String>();
		envArgs = new LinkedHashMap<String, String>();

		this.executable = executable;
		this.workingDirectory = workingDirectory;
	}

	public void addProgramArg( String key, String value ) {
		programArgs.put(key, value);
	}

	public void addVMArg( String key, String value ) {
		vmArgs.put(key, value);
	}

	public void addEnvArg( String key, String value ) {
		envArgs.put(key, value);
	}

	public void removeProgramArg( String key ) {
		programArgs.remove(key);
	}

	public void removeVMArg( String key ) {
		vmArgs.remove(key);
	}

	public void removeEnvArg( String key ) {
		envArgs.remove(key);
	}

	/**
	 * Add the passed program arguments to this launch command.
	 * 
	 * @param input a string buffer containing the arguments in the representation 
	 *        of key/value pairs separated by '=' or spaces and new lines, e.g. 'vmArgs' as 
	 *        used in 'eclipse.ini'.
	 */
	public void addProgramArgs(String input) {
		Map<String, String> processed = parse(input);
		Set<Entry<String, String>> entries = processed.entrySet();
		for( Entry<String, String> entry : entries ) {
			this.addProgramArg(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Add the passed VM arguments to this launch command.
	 * 
	 * @param input a string buffer containing the arguments in the representation 
	 *        of key/value pairs separated by '=' or spaces and new lines, e.g. 'vmArgs' as 
	 *        used in 'eclipse.ini'.
	 */
	public void addVMArgs(String input) {
		Map<String, String> processed = parse(input);
		Set<Entry<String, String>> entries = processed.entrySet();
		for( Entry<String, String> entry : entries ) {
			this.addVMArg(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Add the passed environment arguments to this launch command.
	 * 
	 * @param input a string buffer containing the arguments in the representation 
	 *        of key/value pairs separated by '=' or spaces and new lines, e.g. 'vmArgs' as 
	 *        used in 'eclipse.ini'.
	 */
	public void addEnvArgs(String input) {
		Map<String, String> processed = parse(input);
		Set<Entry<String, String>> entries = processed.entrySet();
		for( Entry<String, String> entry : entries ) {
			this.addEnvArg(entry.getKey().replaceFirst("=$", ""), entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public String[] getCmdArray() {
		List<String> result = new ArrayList<String>();

		result.add(executable);
		result.addAll(computeProgramArgs());
		result.addAll(computeVMArgs());
		
		return result.toArray(new String[result.size()]);
	}

	private String[] getEnvArray() {
		ArrayList<String> environment = new ArrayList<String>();
		for( String key : envArgs.keySet() ) {
			environment.add(key + "=" + envArgs.get(key)); //$NON-NLS-1$
		}
		return environment.toArray(new String[environment.size()]);
	}

	public Process exec() throws IOException {
		return Runtime.getRuntime().exec(getCmdArray(), getEnvArray(), getWorkingDirectory());
	}

	private File getWorkingDirectory() {
		return workingDirectory;
	}

	public void initSystemEnvs() {
		Map<String, String> currentEnv = System.getenv();
		for( String key : currentEnv.keySet() ) {
			this.addEnvArg(key, currentEnv.get(key));
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String[] commands = this.getCmdArray();
		boolean first = true;
		for( String segment : commands ) {
			if( !first ) {
				result.append(' ');
			}
			result.append(segment);
			first = false;
		}

		return result.toString();
	}

	/**
	 * Parses the passed content into key/value pairs after normalizing it.
	 * 
	 * @param input
	 *            the new line separated argument content.
	 * @return the keys mapped to their values, or to an empty string if a key has no value.
	 */
	private Map<String, String> parse(String input) {

		Map<String, String> result = new LinkedHashMap<String, String>();

		String[] lines = input.split("\n"); //$NON-NLS-1$
		String[] data = this.normalize(lines);
		
		for( int i = 0; i < data.length; i++ ) {
		
			String value = EMPTY;
			String key = data[i];
			if( isKey(data[i]) || key.endsWith("=") ) { //$NON-NLS-1$
				if( hasMore(data, i) && !isKey(data[i + 1]) ) {
					value = data[i + 1];
					i++;
				}
			}
			
			result.put(key, value);
		}
		
		return result;
	}

	private String[] normalize( String[] lines ) {

		List<String> result = new ArrayList<String>();
		for( int i = 0; i < lines.length; i++ ) {
			String line = lines[i].trim();
			if( !isEmpty(line) ) {
				
				int pos = line.indexOf("="); //$NON-NLS-1$
				if( pos != -1 ) {

					if( pos > 0 ) {
						String key = line.substring(0, pos + 1);
						if( !isEmpty(key) ) {
							result.add(key.trim());
						}
					}
					if( pos + 1 < line.length() ) {
						String value = line.substring(pos + 1, line.length());
						if( !isEmpty(value) ) {
							result.add(value.trim());
						}
					}
				} else if( (line.indexOf(" ")) != -1) { //$NON-NLS-1$

					pos = line.indexOf(" "); //$NON-NLS-1$
					if( pos > 0 ) {
						String key = line.substring(0, pos);
						if( !isEmpty(key) ) {
							result.add(key.trim());
						}
					}
					if( pos + 1 < line.length() ) {
						String value = line.substring(pos + 1, line.length());
						if( !isEmpty(value) ) {
							result.add(value.trim());
						}
					}

				} else if( isKnownKey(line) ) {

					for( String key : KNOWN_KEYS ) {
						if( line.startsWith(key) ) {
							result.add(key);
							result.add(line.substring(key.length(), line.length()));
							break;
						}
					}

				} else {
					result.add(line);
				}
			}
		}

		return result.toArray(new String[result.size()]);

	}

	private boolean isKnownKey(String line) {
		for( String key : KNOWN_KEYS ) {
			if( line.startsWith(key) ) {
				return true;
			}
		}
		return false;
	}

	private boolean hasMore(String[] data, int i) {
		if( data.length > i + 1 ) {
			return true;
		}
		return false;
	}

	private boolean isKey(String text) {
		return text.startsWith("-"); //$NON-NLS-1$
	}

	private List<String> computeProgramArgs() {
		List<String> result = new ArrayList<String>();

		Set<Entry<String, String>> entries = programArgs.entrySet();
		for( Entry<String, String> entry : entries ) {

			result.add(entry.getKey());

			String value = entry.getValue();
			if( !isEmpty(value) ) {
				result.add(value);
			}
		}

		return result;
	}

	private boolean isEmpty( String value ) {
		if( value != null && EMPTY.equals(value.trim()) ) {
			return true;
		}
		return false;
	}

	private List<String> computeVMArgs() {
		List<String> result = new ArrayList<String>();

		Set<Entry<String, String>> entries = vmArgs.entrySet();
		if( entries.size() > 0 ) {
			result.add(VMARG);
		}
		for( Entry<String, String> entry : entries ) {

			result.add(entry.getKey() + entry.getValue());
		}

		return result;
	}

	public Set<String> getVMArgs() {
		return vmArgs.keySet();
	}
}
