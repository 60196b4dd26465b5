/*
 * Starts the script as a child process with its error output merged into its standard output. A
 * daemon thread copies every output line into a queue. expect consumes that queue until a line
 * with the wanted prefix turns up, so lines passed over while waiting are gone for later calls.
 * type feeds commands to the script's input, and close asks it to quit before killing it.
 */
package com.misanor;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the reader stand-in, stubs/msr_device.py, for a test: types its commands and waits for
 * the lines it prints.
 */
public class ReaderStandIn implements AutoCloseable {

	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	public ReaderStandIn(String link, String... options) throws IOException {
		List<String> command = new ArrayList<String>(
				Arrays.asList("python3", "stubs/msr_device.py", "--link", link));
		command.addAll(Arrays.asList(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading runs on its own thread so expect can wait against a deadline instead of blocking
		// inside readLine.
		Thread pump = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(
					new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;) {
					lines.add(line);
				}
			} catch (IOException e) {
			}
		});
		pump.setDaemon(true);
		pump.start();
		// The constructor returns only once the script reports the reader as plugged in.
		expect("plugged in");
	}

	public void type(String line) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes("ISO-8859-1"));
		// Flushing hands the command to the script now rather than when the buffer fills.
		in.flush();
	}

	/** Waits up to 10 s for a line that starts with text. */
	public String expect(String text) throws IOException {
		try {
			long end = System.currentTimeMillis() + 10000;
			// Each poll waits only for the time left; once the deadline passes, poll returns null
			// and the loop ends in fail.
			for (String line; (line = lines.poll(end - System.currentTimeMillis(),
					TimeUnit.MILLISECONDS)) != null;) {
				if (line.startsWith(text)) {
					return line;
				}
			}
		} catch (InterruptedException e) {
		}
		fail("the reader stand-in did not print: " + text);
		return null;
	}

	public void close() throws Exception {
		try {
			type("quit");
		} catch (IOException e) {
		}
		// Gives the script 5 s to exit after quit, then kills it and waits for it to end.
		if (!process.waitFor(5, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
	}
}
