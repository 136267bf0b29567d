package kd.bos.devportal.api;

/**
 * Stand-in for the host platform's app service: finds an app's id.
 */
public interface BizAppService {

    String getAppIdByFormNum(String formNum);

    String getAppIdByAppNumber(String appNumber);
}
