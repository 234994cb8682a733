/*
 * Keeps a registry, per system code, of service-group rate limits that are rebuilt from
 * configuration text. compareAndInit compares the incoming text with the copy kept in serviceUri
 * for that service name. Null removes the service, an unchanged string returns at once, and new or
 * changed text is parsed into a fresh ServiceFlowctrlService. The new object's global maximum is
 * split across the provider count known to FlowCtrlInfoManager. changeGlobleFlowCtrl later
 * re-applies new provider counts to every registered service of this manager. Both maps are per
 * instance and keyed by service name, and instances are shared through a static map keyed by
 * system code.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/***
 * 物理服务组管理器
 *
 */
public class ServiceFlowctrlServiceManager {




    /**
     * 系统码对应的管理器
     */
    private static Map<String, ServiceFlowctrlServiceManager> managers = new ConcurrentHashMap<String, ServiceFlowctrlServiceManager>();

    private String systemCode;

    /**
     * Maps a service name to its rate-limit object; a later add under the same name replaces the
     * earlier one.
     */
    private Map<String,ServiceFlowctrlService> servicesServices = new ConcurrentHashMap<String,ServiceFlowctrlService>();

    /**
     * Maps a service name to the raw config text last applied, which compareAndInit uses to skip
     * unchanged input.
     */
    private Map<String,String> serviceUri = new ConcurrentHashMap<String,String>();


    /**
     * 获取到当前服务流控的URI信息
     * @return
     */
    protected Map<String,String> getServicesUri(){
        return serviceUri;
    }


    /**
     * 根据系统码获取单例
     *
     * @param systemCode
     */
    public final static ServiceFlowctrlServiceManager getInstance(String systemCode) {
        // Concurrent first calls may each build a manager, but putIfAbsent ensures they all get
        // back the single stored one.
        ServiceFlowctrlServiceManager instance = managers.get(systemCode);
        if (instance == null) {
            instance = new ServiceFlowctrlServiceManager(systemCode);
            ServiceFlowctrlServiceManager existing = managers.putIfAbsent(systemCode, instance);
            if (existing != null) {
                instance = existing;
            }

        }
        return instance;
    }




    /**
     * 流控参数发生变化，进行相关的流控策略变更
     * @param systemCode
     * @param serviceName
     * @param codeString
     */
    public void compareAndInit(String systemCode,String serviceName,String codeString){


        // All lookups go through managers.get(systemCode) rather than this, so a manager must
        // exist for that code or the call throws NullPointerException. The argument can also
        // differ from this manager's own code.
        if(codeString==null){
            //进行移除服务
            managers.get(systemCode).removeServiceFlowctrl(serviceName);
            managers.get(systemCode).getServicesUri().remove(serviceName);
            return;
        }

        // Comparison is on the exact text, so reordered or reformatted properties still trigger a
        // rebuild.
        String concurrent  = managers.get(systemCode).getScenarioUri(serviceName);
        if(concurrent == null){
            //初始化ServicesFlowctrlService
            initServicesFlowctrlService(codeString,systemCode,serviceName);
        }else{
            if(concurrent.equals(codeString)){
                return;
            }else{
                //需要重新初始化ServicesFlowctrlService

                managers.get(systemCode).removeServiceFlowctrl(serviceName);
                // Removal happens before the rebuild, so if the new text fails to parse, the
                // service stays unregistered and its text unstored until a later call rebuilds it.
                managers.get(systemCode).getServicesUri().remove(serviceName);

                initServicesFlowctrlService(codeString,systemCode,serviceName);

            }
        }
    }


    private void  initServicesFlowctrlService(String codeString,String systemCode,String serviceName){
        // The keys read are maxflow, strategy and useable; absent keys leave the constructor's
        // defaults in place.
        Map<String,String> properties  = StringUtils.tobuildStringMap(codeString);
        String maxflow  = properties.get("maxflow");
        String strategy  = properties.get("strategy");
        String usable = properties.get("useable");

        ServiceFlowctrlService serviceFlowctrlService = new ServiceFlowctrlService(serviceName);
        serviceFlowctrlService.setSystemCode(systemCode);

        if(maxflow!=null){
            // Non-numeric maxflow throws NumberFormatException here, before anything is registered
            // or stored.
            long max = Long.parseLong(maxflow);

            //物理服务组获取提供者数目
            int providers = 1;
            FlowCtrlInfoManager flowCtrlInfoManager  = FlowCtrlInfoManager.getInstance(systemCode);
            if(flowCtrlInfoManager != null){
                // Provider counts are taken from the getCountOfScnoProviders map under the service
                // name; 1 is used when either the manager or the entry is missing.
                AtomicInteger atomicInteger = flowCtrlInfoManager.getCountOfScnoProviders()
                        .get(serviceName);
                if(atomicInteger!= null){
                    providers = atomicInteger.get();
                }
            }
            serviceFlowctrlService.setGlobleFlowCtrl(max);
            // The maximum must be set first because changeGlobleFlowCtrl divides it by providers;
            // for example, 6000 over 2 providers gives 3000, which is then logged.
            serviceFlowctrlService.changeGlobleFlowCtrl(providers);
        }

        if(strategy!=null){
            // Case is ignored; an unrecognised strategy leaves the current one.
            if(strategy.equalsIgnoreCase(TrategyType.CV.name())){
                serviceFlowctrlService.setTrategyType(TrategyType.CV);
            }else if(strategy.equalsIgnoreCase(TrategyType.TPS.name())){
                serviceFlowctrlService.setTrategyType(TrategyType.TPS);
            }
        }
        if(usable!=null){
            // Any text other than "true", in any case, sets usable to false.
            serviceFlowctrlService.setUsable(Boolean.valueOf(usable));
        }

        managers.get(systemCode).addServiceFlowctrl(serviceFlowctrlService);
        // Text is stored only after the service is registered, so stored text marks a finished
        // build.
        managers.get(systemCode).getServicesUri().put(serviceName,codeString);

    }

    private String getScenarioUri(String scenariosName){
        return serviceUri.get(scenariosName);
    }


    public final static ServiceFlowctrlServiceManager get(String systemCode) {
        return managers.get(systemCode);
    }


    /**
     * This throws NullPointerException when no manager exists for the system code. The stored
     * config string is removed as well.
     */
    public final static void destroy(String systemCode, String sceanrioName) {
        managers.get(systemCode).removeServiceFlowctrl(sceanrioName);
        managers.get(systemCode).getServicesUri().remove(sceanrioName);
    }

    /**
     * 单例
     */
    private ServiceFlowctrlServiceManager(String systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * 变更全局流控值
     * @param maps
     */
    public void changeGlobleFlowCtrl(Map<String,AtomicInteger> maps) {
        // servicesServices belongs to this manager, so this reaches services of this system code only.
        // A null map, or a missing name, passes 0, which the service treats as 1 provider.
        for(ServiceFlowctrlService serviceFlowctrlService:servicesServices.values()){
            int change  =0;
            if(maps!= null ){
                AtomicInteger temp = maps.get(serviceFlowctrlService.getServiceName());
                if(temp != null){
                    change = temp.get();
                }
            }
            serviceFlowctrlService.changeGlobleFlowCtrl(change);
        }
    }

    /**
     * 注册服务粒度流控
     * @param serviceFlowctrlService
     */
    public void addServiceFlowctrl(ServiceFlowctrlService serviceFlowctrlService) {
        String physicalGroup = serviceFlowctrlService.getServiceName();
        // The map is keyed by service name alone, so re-adding a name replaces the earlier object.
        servicesServices.put(physicalGroup, serviceFlowctrlService);

    }

    /**
     * 获取物理服务组
     * @param serviceName
     * @return
     */
    public ServiceFlowctrlService getServiceFlowctrlService(String serviceName) {
        return servicesServices.get(serviceName);
    }


    /**
     * 移除服务粒度流控
     * @param serviceName
     */
    public void removeServiceFlowctrl(String serviceName) {
        if(servicesServices.containsKey(serviceName)){
                servicesServices.remove(serviceName);
        }
    }

    /**
     * 获取系统码
     * @return
     */
    public String getSystemCode() {
        return systemCode;
    }


}
