/*
 * Feeds Ribbon a server list taken from a discovery container, sorted into an order that stays
 * fixed for each object. The constructor registers the object with the container as an updater and
 * builds the first list from `container.current()`. Each later container callback to
 * `updateIfNecessary` rebuilds the list from the full instance set and stores it in the volatile
 * `updated` field. Ribbon's two list getters call `container.update(true)` and then return
 * whatever list the last build stored. `main` is a standalone experiment that runs the same
 * ordering formula on sample address strings.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon;

import org.springframework.util.Assert;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerUpdater;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.InstanceServer;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DiscoveryContainer;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 针对Discovery进行增强
 * <p/>
 * 增强功能:
 * <ul>
 * <li>依据目标地址进行排序,以保证不同的顺序可以针对本系统内目标系统地址均匀请求 {@link #transferNow}</li>
 * <li>调用Discovery来更新实例 {@link #getUpdatedListOfServers()}
 * </li>
 * </ul>
 */
public class DiscoveryEnableServerList implements ServerList<InstanceServer>,
        IServerUpdater<RibbonServerInstance> {
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryEnableServerList.class);

    private final DiscoveryContainer<RibbonServerInstance> container;

    /**
     * Never changed in place: each rebuild assigns a new list, so readers on other threads see
     * either the old list or the new one as a whole.
     */
    private volatile List<InstanceServer> updated = new ArrayList<>();
    /**
     * Both seeds are drawn once per object from [8, 24). `seed1` sets the hash mask width and the
     * XOR, and `seed2` is the modulus, so two objects can order the same servers differently.
     */
    private final int seed1 = ThreadLocalRandom.current().nextInt(8,24);
    private final int seed2 = ThreadLocalRandom.current().nextInt(8,24);

    public DiscoveryEnableServerList(
            DiscoveryContainer<RibbonServerInstance> container) {
        Assert.notNull(container, "DiscoveryContainer can not be null");
        this.container = container;
        // After registering, container changes arrive through `updateIfNecessary`. The list is
        // still built right away so the getters have a list before the first callback.
        this.container.addUpdater(this);
        updated = transferNow(this.container.current());
    }

    @Override
    public List<InstanceServer> getInitialListOfServers() {
        // The return value is the stored field, not anything produced by `update`.
        container.update(true);
        return updated;
    }

    @Override
    public List<InstanceServer> getUpdatedListOfServers() {
        container.update(true);
        return updated;
    }

    /**
     * Only `all` is used, so each callback rebuilds the list from scratch and `news` and `removed`
     * are ignored.
     */
    @Override
    public void updateIfNecessary(Set<RibbonServerInstance> news,
            Set<RibbonServerInstance> removed, Set<RibbonServerInstance> all) {
        /**
         * 依据{@link #transferNow},每次显示的排序都是相同的,采用这种方式,可以在client端有序对外
         */
        updated = transferNow(all);

        //<editor-fold defaultstate="collapsed" desc="输出注册中心获取的实例源列表">
        if(!logger.isTraceEnabled()){
            // The stored list has already been replaced, so skipping the log output here changes
            // nothing else.
            return;
        }
        StringBuilder builder=new StringBuilder(4096);
        builder.append("Current server list [").append(container.getIdentify()).append("]:{\n");
        for(int i=0;i<updated.size();i++){
            // This starts a new line before entries 5, 10, 15 and so on, putting five servers on
            // each line.
            if(i > 0 && ( i%5==0)){
                builder.append('\n');
            }
            InstanceServer instance = updated.get(i);
            builder.append(i).append(". ");
            builder.append(instance.getScheme()).append("://").append(instance.getHostPort());
            builder.append("; ");
        }
        builder.append("}");

        logger.trace(builder.toString());
        //</editor-fold>
    }

    private List<InstanceServer> transferNow(Set<RibbonServerInstance> all) {
        List<InstanceServer> nList = new ArrayList<>();
        for (RibbonServerInstance instance : all) {
            // The wrapped object must be a Ribbon `Server`. It gets the zone from the instance
            // URI, and this changes that shared object.
            Server s = (Server) instance.get();
            s.setZone(instance.uri().getZone());
            if (s instanceof InstanceServer) {
                nList.add((InstanceServer) s);
                continue;
            }
            // Throwing here aborts the whole rebuild, so `updated` is never reassigned and the
            // previous list stays in use.
            throw new ClassCastException("必须是" + InstanceServer.class
                    .getName() + "的实例或其子类实例");
        }
        /*
        默认生成的排列实在是乱
        用自己的哈希算法吧，只要相对有个顺序就成
         */
        final int mask=(1<<seed1)-1;
        // The key is the hash of `getGlobalDesc()` shifted right 8, with the low `seed1` bits kept
        // (seed1=10 keeps 1023), OR'd with `HASH_MIX`, then taken modulo `seed2`. The keys are
        // smaller in size than `seed2`, so the subtraction cannot overflow. `List.sort` is stable,
        // so servers with equal keys keep the set's iteration order.
        nList.sort((o1, o2) ->{
            int index1= ((o1.getInstance().getGlobalDesc().hashCode()>>8)&mask | HASH_MIX)%seed2;
            int index2= ((o2.getInstance().getGlobalDesc().hashCode()>>8)&mask | HASH_MIX)%seed2;
            return (index1^seed1)-(index2^seed1);
        });
        return nList;
    }

    private static final int HASH_MIX = 0xAAAA8AAA;

    /**
     * Sorts four sample addresses 100 times with fresh seeds, counting how often each address ends
     * up first and printing every order and the final tally.
     */
    public static void main(String[] args) {

        Map<String, Integer> map = new HashMap<>();
        List<String> list = new ArrayList<>();
        int myseed=ThreadLocalRandom.current().nextInt(8,32);
        list.add("http://192.168.29." + (myseed+1) + ":8889");
        list.add("http://192.168.29." + (myseed+2) + ":8889");
        list.add("http://192.168.29." + (myseed+3) + ":8889");
        list.add("http://192.168.29." + (myseed+4) + ":8889");
        for (int i = 0; i < 100; i++) {

            // The ranges here, [8, 32) and [32, 128), differ from the fields' [8, 24). When `seed`
            // is 31, `1<<31` wraps negative and the mask becomes `Integer.MAX_VALUE`.
            int seed=ThreadLocalRandom.current().nextInt(8,32);
            int seed2=ThreadLocalRandom.current().nextInt(32,128);
            final int mask=(1<<seed)-1;
            list.sort((o1, o2) ->{
                int index1= ((o1.hashCode()>>8)&mask | HASH_MIX)%seed2;
                int index2= ((o2.hashCode()>>8)&mask | HASH_MIX)%seed2;
                return (index1^seed)-(index2^seed);
            });
            // A missing entry starts at 0, so the first time an address ends up first its count
            // becomes 1.
            Integer integer = map.get(list.get(0));
            if(integer == null){
                integer = new Integer(0);
            }
            map.put(list.get(0),integer+1);
            System.out.println(list);
        }
        System.out.println(map);

    }
}
