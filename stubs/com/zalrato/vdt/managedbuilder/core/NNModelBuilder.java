/*
 * Stand-in for the maker's model converter: creates the workspace project of a model, whose src folder holds
 * the model's weights file and a C program that runs one fully connected layer of those weights on input files.
 * A -prequant project writes the range of its outputs to <output directory>/<model>.vqt; a -quant2u8 project
 * bakes in the range of such a file and prints its outputs scaled to 0..255.
 */
package com.zalrato.vdt.managedbuilder.core;

import com.zalrato.vdt.core.HeadlessProfileProcessMonitor;
import com.zalrato.vdt.core.HeadlessRunApplicationProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.core.AbstractProcessHandler;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class NNModelBuilder {
	private static final List<String> VALUE_FLAGS = List.of("-mbuild", "-model", "-mdata", "-author", "-copyright",
			"-target", "-inshape", "-outid", "-quant2u8");
	private static final List<String> LIST_FLAGS = List.of("-prequant", "-genQuantData", "-quant");
	private static final List<String> SWITCHES = List.of("-refmain", "-nooptapi", "-no-concat-fusion", "-graphbin",
			"-nogenuser", "-quant-opt-equalize", "-quant-opt-multiequalize", "-quant-opt-clip", "-quant-opt-perchannel");

	private static final String SOURCE = """
			/* One fully connected layer of the model @MODEL@: output j of an input x is the sum of
			 * x[i] / 255 * w[j * n + i] / 128 over the n bytes of x, w being the signed bytes of the weights file. */
			#include <stdio.h>
			#include <stdlib.h>
			#include <sys/time.h>

			#define MODEL_NAME "@MODEL@"
			#define WEIGHTS_FILE "@WEIGHTS@"
			#define PREQUANT @PREQUANT@
			#define QUANTIZED @QUANTIZED@
			#define QUANT_MIN @MIN@
			#define QUANT_MAX @MAX@

			static unsigned char *load(const char *path, long *size)
			{
				FILE *file = fopen(path, "rb");
				unsigned char *data = NULL;
				if (file != NULL && fseek(file, 0, SEEK_END) == 0 && (*size = ftell(file)) >= 0) {
					data = malloc(*size + 1);
					rewind(file);
					if (fread(data, 1, *size, file) != (size_t)*size)
						data = NULL;
				}
				if (data == NULL) {
					fprintf(stderr, "ERROR: can't read %s\\n", path);
					exit(1);
				}
				fclose(file);
				return data;
			}

			int main(int argc, char **argv)
			{
				long weights_size, input_size, outputs, i, j;
				int a, last = PREQUANT ? argc - 1 : argc, seen = 0;
				double lowest = 0, highest = 0;
				unsigned char *weights, *input;
				struct timeval start, end;

				if (argc < (PREQUANT ? 3 : 2)) {
					fprintf(stderr, "ERROR: usage: %s <weights file> <input files...>%s\\n", argv[0], PREQUANT ? " <output directory>" : "");
					return 1;
				}
				gettimeofday(&start, NULL);
				weights = load(argv[1], &weights_size);
				for (a = 2; a < last; a++) {
					input = load(argv[a], &input_size);
					outputs = input_size > 0 && weights_size / input_size > 1 ? weights_size / input_size : 1;
					printf("input file %s\\noutput:", argv[a]);
					for (j = 0; j < outputs; j++) {
						double y = 0, q;
						for (i = 0; i < input_size && j * input_size + i < weights_size; i++)
							y += input[i] / 255.0 * (signed char)weights[j * input_size + i] / 128.0;
						lowest = seen && lowest < y ? lowest : y;
						highest = seen && highest > y ? highest : y;
						seen = 1;
						if (QUANTIZED) {
							q = QUANT_MAX > QUANT_MIN ? (y - QUANT_MIN) * 255.0 / (QUANT_MAX - QUANT_MIN) : 0;
							printf(" %d", q < 0 ? 0 : q > 255 ? 255 : (int)(q + 0.5));
						} else {
							printf(" %f", y);
						}
					}
					printf("\\n");
					free(input);
				}
				if (PREQUANT) {
					char path[4096];
					FILE *file;
					snprintf(path, sizeof path, "%s/@VQT@", argv[argc - 1]);
					if ((file = fopen(path, "w")) == NULL) {
						fprintf(stderr, "ERROR: can't write %s\\n", path);
						return 1;
					}
					fprintf(file, "min=%.17g\\nmax=%.17g\\n", lowest, highest);
					fclose(file);
					printf("quantization data written: %s\\n", path);
				}
				gettimeofday(&end, NULL);
				printf("Time consumed: %ld ms\\n", (long)((end.tv_sec - start.tv_sec) * 1000 + (end.tv_usec - start.tv_usec) / 1000));
				return 0;
			}
			""";

	public Object start0(IApplicationContext context, String[] args, AbstractProcessHandler handler) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (VALUE_FLAGS.contains(args[i])) {
				values.put(args[i], i + 1 < args.length ? args[++i] : null);
			} else if (LIST_FLAGS.contains(args[i])) {
				values.put(args[i], "");
				while (i + 1 < args.length && !args[i + 1].startsWith("-"))
					i++;
			} else if (!SWITCHES.contains(args[i])) {
				return HeadlessRunApplicationProcess.error(handler, NewInferenceProjectFromModelMessages.unknown_argument + args[i]);
			}
		}
		String name = values.get("-mbuild");
		if (name == null || name.isEmpty() || name.startsWith("-") || name.contains("/"))
			return HeadlessRunApplicationProcess.error(handler, "give the project name after -mbuild.");
		String model = values.get("-model");
		if (model == null || !new File(model).isFile() || !new File(model).canRead())
			return HeadlessRunApplicationProcess.error(handler, "can't read the model file " + model + ".");
		// The model name is derived as the command processor derives it.
		String modelName = new File(model).getName().replaceAll("[ -]", "_");
		if (modelName.indexOf('.') >= 0)
			modelName = modelName.substring(0, modelName.indexOf('.'));
		String weightsFile = values.containsKey("-mdata") ? values.get("-mdata") : model;
		if (weightsFile == null || !new File(weightsFile).isFile())
			return HeadlessRunApplicationProcess.error(handler, "can't read the model data file " + weightsFile + ".");
		String weightsName = values.containsKey("-mdata") ? new File(weightsFile).getName() : modelName + ".data";
		Properties range = new Properties();
		if (values.containsKey("-quant2u8")) {
			String vqt = values.get("-quant2u8");
			if (vqt == null || !new File(vqt).isFile())
				return HeadlessRunApplicationProcess.error(handler, "the quantization data file " + vqt + " does not exist.");
			range.load(Files.newBufferedReader(new File(vqt).toPath()));
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			return HeadlessRunApplicationProcess.error(handler, "project '" + name + "' already exists in the workspace.");

		if (handler != null)
			handler.getMonitor().beginTask("Creating " + name, 100);
		project.create(null);
		project.open(null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		HeadlessRunApplicationProcess.print(handler, HeadlessProfileProcessMonitor.progressLine("Progress:", 30), true);
		src.getFile(weightsName).create(Files.newInputStream(new File(weightsFile).toPath()), true, null);
		HeadlessRunApplicationProcess.print(handler, HeadlessProfileProcessMonitor.progressLine("Progress:", 60), true);
		String source = SOURCE.replace("@MODEL@", modelName).replace("@WEIGHTS@", weightsName)
				.replace("@VQT@", modelName.toLowerCase() + ".vqt")
				.replace("@PREQUANT@", values.containsKey("-prequant") ? "1" : "0")
				.replace("@QUANTIZED@", range.isEmpty() ? "0" : "1")
				.replace("@MIN@", Double.toString(Double.parseDouble(range.getProperty("min", "0"))))
				.replace("@MAX@", Double.toString(Double.parseDouble(range.getProperty("max", "0"))));
		src.getFile(modelName + ".c").create(new ByteArrayInputStream(source.getBytes()), true, null);
		HeadlessRunApplicationProcess.print(handler, HeadlessProfileProcessMonitor.progressLine("Progress:", 100), true);
		ResourcesPlugin.getWorkspace().save(true, null);
		HeadlessRunApplicationProcess.print(handler, "Model project " + name + " created in " + project.getLocation(), true);
		return IApplication.EXIT_OK;
	}
}
