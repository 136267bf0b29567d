package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.param.service.IParameterReaderService;

/**
 * Stand-in for the host platform's service factory. A form's public parameters are read from the
 * system properties named formId.parameter.
 */
public class ServiceSvcFactory {

    private static final Map<Class<?>, Object> SERVICES = Map.of(IParameterReaderService.class,
            (IParameterReaderService) ServiceSvcFactory::loadPublicParameter);

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    private static Map<String, Object> loadPublicParameter(String formId) {
        String prefix = formId + ".";
        Map<String, Object> parameters = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                parameters.put(name.substring(prefix.length()), System.getProperty(name));
            }
        }
        return parameters;
    }
}
