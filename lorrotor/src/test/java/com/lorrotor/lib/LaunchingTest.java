/*
 * Checks that LaunchingData survives a round trip through its string form and merges another
 * instance. Also checks that LaunchCommand turns eclipse.ini-style text into a command array and a
 * string.
 */
package com.lorrotor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class LaunchingTest {

	@Test
	public void launchingDataRoundTripsThroughXmlAndMerges() throws Exception {
		LaunchingData data = new LaunchingData();
		data.setProgramArgs("-clean");
		data.setVMArgs("-Xmx1g");
		String xml = data.asString();

		LaunchingData read = LaunchingData.fromString(xml);
		assertEquals("-clean", read.getProgramArgs());
		assertEquals("-Xmx1g", read.getVMArgs());
		// No env args were set, so they read back as "" rather than null.
		assertEquals("", read.getEnvArgs());

		LaunchingData more = new LaunchingData();
		more.setVMArgs("-Dfoo=bar");
		more.setProgramArgs("  ");
		// The other instance's VM args are appended after a newline, and its whitespace-only
		// program args leave "-clean" as it was.
		read.merge(more);
		assertEquals("-Xmx1g\n-Dfoo=bar", read.getVMArgs());
		assertEquals("-clean", read.getProgramArgs());

		assertEquals("", new LaunchingData().asString());
		assertEquals("", LaunchingData.fromString(null).getVMArgs());
	}

	@Test
	public void launchCommandParsesEclipseIniText() {
		LaunchCommand command = new LaunchCommand("/opt/ide/eclipse", new File("/opt/ide"));
		command.addProgramArgs("-showsplash\norg.eclipse.platform\n-clean\n-name My IDE");
		command.addVMArgs("-Xmx512m\n-Dfoo=bar\n-XX:MaxPermSize=256m\n-ea");

		// Each text line becomes one entry, except "-name My IDE", which splits at its first
		// space; "-vmargs" is inserted before the VM entries.
		assertArrayEquals(new String[] {"/opt/ide/eclipse", "-showsplash", "org.eclipse.platform", "-clean",
				"-name", "My IDE", "-vmargs", "-Xmx512m", "-Dfoo=bar", "-XX:MaxPermSize=256m", "-ea"},
				command.getCmdArray());

		command.removeVMArg("-ea");
		// -Xmx1g replaces -Xmx512m in the same position rather than being appended.
		command.addVMArg("-Xmx", "1g");
		assertEquals("/opt/ide/eclipse -showsplash org.eclipse.platform -clean -name My IDE -vmargs -Xmx1g -Dfoo=bar -XX:MaxPermSize=256m",
				command.toString());
	}
}
