/*
 * Picks which zones stay eligible from per-zone snapshots. Zones with no instances, too high a
 * share of tripped circuits, or a negative load per server are dropped. The zones tied for the
 * highest positive load per server are collected as the worst. If the highest load stays under the
 * trigger and nothing was dropped, all zones are kept; otherwise, unless one zone is left, a zone
 * returned by WrapperRule.randomChooseZone from the worst set is removed.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.netflix.loadbalancer.WrapperRule;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.loadbalancer.ZoneSnapshot;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OrderZoneAvoidanceRule extends ZoneAvoidanceRule {
  private static final Logger logger = LoggerFactory.getLogger(OrderZoneAvoidanceRule.class);
  public static Set<String> getAvailableZones(
      Map<String, ZoneSnapshot> snapshot, double triggeringLoad,
      double triggeringBlackoutPercentage) {
    // An empty snapshot yields null rather than an empty set, and a single zone is returned
    // without any checks.
    if (snapshot.isEmpty()) {
      return null;
    }
    Set<String> availableZones = new HashSet<String>(snapshot.keySet());
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Usable zones:%s", availableZones));
    }
    if (availableZones.size() == 1) {
      return availableZones;
    }
    Set<String> worstZones = new HashSet<String>();
    double maxLoadPerServer = 0;
    boolean limitedZoneAvailability = false;

    for (Map.Entry<String, ZoneSnapshot> zoneEntry : snapshot.entrySet()) {
      String zone = zoneEntry.getKey();
      ZoneSnapshot zoneSnapshot = zoneEntry.getValue();
      int instanceCount = zoneSnapshot.getInstanceCount();
      if (instanceCount == 0) {
        availableZones.remove(zone);
        limitedZoneAvailability = true;
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("Removed Zone:%s because of no instances is available!",zone));
        }
      } else {
        double loadPerServer = zoneSnapshot.getLoadPerServer();
        // For example, 4 instances with 2 tripped gives 0.5, which drops the zone when the
        // blackout percentage is 0.5 or lower.
        if (((double) zoneSnapshot.getCircuitTrippedCount())
            / instanceCount >= triggeringBlackoutPercentage
            || loadPerServer < 0) {
          availableZones.remove(zone);
          limitedZoneAvailability = true;
          if (logger.isDebugEnabled()) {
            logger.debug(String.format("Removed Zone:%s because of CircuitTripped or loadPerServer is bad!",zone));
          }
        } else {
          // Zones with zero load never count as worst, since maxLoadPerServer starts at 0 and ties
          // require a positive load.
          if ((loadPerServer > 0) && (Math.abs(loadPerServer - maxLoadPerServer) < 0.000001d)) {
            // they are the same considering double calculation
            // round error
            worstZones.add(zone);
            if (logger.isDebugEnabled()) {
              logger.debug(String.format("Worst Zone:%s because of loadPerServer is close to maxLoadPerServer[now:%s,max=%s]!",zone,loadPerServer,maxLoadPerServer));
            }
          } else if (loadPerServer > maxLoadPerServer) {
            maxLoadPerServer = loadPerServer;
            worstZones.clear();
            worstZones.add(zone);
            if (logger.isDebugEnabled()) {
              logger.debug(String.format("Worst Zone:%s because of loadPerServer is bad[now:%s,max=%s]!",zone,loadPerServer,maxLoadPerServer));
            }
          }
        }
      }
    }

    // With load 0.5 in zone A, 0.1 in zone B and a trigger of 0.2, the maximum 0.5 is not under
    // the trigger, so the code goes on with worst zones {A}.
    if (maxLoadPerServer < triggeringLoad && !limitedZoneAvailability) {
      // zone override is not needed here
      return availableZones;
    }
    // A single remaining zone is returned as is, so the avoidance step never removes the last one.
    if(availableZones.size()==1){
      return availableZones;
    }
    String zoneToAvoid = WrapperRule.randomChooseZone(snapshot, worstZones);
    if (zoneToAvoid != null) {
      availableZones.remove(zoneToAvoid);
    }

    return availableZones;
  }
}
