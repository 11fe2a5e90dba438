package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

public class ConfigLoader {
    /**
     * Printing is best effort. A read failure is printed and ignored, and parsing still goes ahead
     * from the file.
     */
    public static <T> T readYaml(File file, Class<T> valueType) throws IOException {
        try {
            // Read the file into a String
            String str = Files.readString(file.toPath());

            System.out.println(withoutPasswords(str));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create a generic yaml parse instance.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        return mapper.readValue(file, valueType);
    }

    public static <T> T readYaml(InputStream inputStream, Class<T> valueType) throws IOException {
        // Keep the bytes read for printing so they can still be parsed afterwards
        byte[] content = inputStream.readAllBytes();
        try {
            String str = new String(content);

            System.out.println(withoutPasswords(str));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create a generic yaml parse instance.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        return mapper.readValue(content, valueType);
    }

    // Printed configs show each password as ****
    private static String withoutPasswords(String yaml) {
        // (?m) makes ^ and $ match per line. Only keys named exactly password, at any indent, are
        // masked, e.g. "  password: x" becomes "  password: ****".
        return yaml.replaceAll("(?m)^(\\s*password\\s*:).*$", "$1 ****");
    }

    public static int random(int range){
        // range must be at least 0, e.g. random(2) gives 0, 1 or 2. A negative range throws
        // IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(0, range+1); //this function returns [0, n]
    }

    /**
     * Both bounds are inclusive and their order does not matter: random(5, 3) behaves like
     * random(3, 5), giving 3..5.
     */
    public static int random(int start, int end){
        if(start > end){
            int temp = end;
            end = start;
            start = temp;
        }

        return start+random(end-start);
    }
}
