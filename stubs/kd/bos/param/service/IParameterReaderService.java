package kd.bos.param.service;

import java.util.Map;

/**
 * Stand-in for the host platform's parameter service.
 */
public interface IParameterReaderService {

    Map<String, Object> loadPublicParameterFromCache(String formId);
}
