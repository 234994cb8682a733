/*
 * Resolves which circuit-break rule applies to a given caller service, called service and scenario
 * under a system, and caches that answer. refresh parses the notified URIs into rules with
 * compiled regexes, stores them per system key in circuitCache, and then re-evaluates every caller
 * tuple recorded for that key. get builds a composite key from all seven parts and reads the
 * cached decision from CIRCUIT_CACHE. On a miss it records the tuple in CALLINFO_CACHE and
 * computes the decision with judgeAndPut0. All three maps share the system key, so a later refresh
 * can find and update each decision that get produced earlier.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.EventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.Circuitbreak;
import cn.com.drabevia.asdk.core.configuration.bean.PrepareRegCircuitbreak;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CircuitBreakEventHandler extends SupportHandler implements EventHandler {

    /**
     * Parsed rules per system key, as produced by refresh; judgeAndPut0 reads them, and an empty
     * notification removes the entry.
     */
    private final ConcurrentMap<String, List<Circuitbreak>> circuitCache = new ConcurrentHashMap<String, List<Circuitbreak>>();

    /**
     * Values for CircuitbreakInfo.state; get returns rules only for PROPER_CIRCUIT, and a state
     * still at its default 0 reads as NO_CIRCUIT.
     */
    private class State {
        //无熔断信息
        private static final int NO_CIRCUIT = 0;
        //无合适的熔断信息
        private static final int NO_PROPER_CIRCUIT = 1;
        //合适的熔断信息
        private static final int PROPER_CIRCUIT = 2;
    }

    /**
     * Cached decision for one composite key; circuitbreaks holds the single matching rule once the
     * state becomes PROPER_CIRCUIT. Both fields are volatile, so unsynchronized readers in get see
     * the writes made under judgeAndPut0's lock.
     */
    private class CircuitbreakInfo {
        private volatile List<Circuitbreak> circuitbreaks;
        private volatile int state;
    }

    /**
     * Maps the composite key from key(...) to its decision; this class never removes entries, and
     * refresh only changes their state.
     */
    private final Map<String, CircuitbreakInfo> CIRCUIT_CACHE = new ConcurrentHashMap<String, CircuitbreakInfo>(
            128);

    /**
     * Joins the seven parts with "_", each preceded by its length and ':', e.g.
     * ("k","a","1","b","2","s","3") gives "1:k_1:a_1:1_1:b_1:2_1:s_1:3".
     * Every part must be non-null because length() is called on each.
     */
    private final String key(String circuitBreakKey, String callerService,
            String callerVersion, String calledService,
            String calledServiceVersion, String calledSenario,
            String calledScenarioVersion) {
        StringBuilder keyBuilder = new StringBuilder(circuitBreakKey.length() + callerService.length()
                + callerVersion.length() + calledServiceVersion.length()
                + calledService.length() + calledScenarioVersion.length() + calledSenario.length() + 6);

        keyBuilder.append(circuitBreakKey.length()).append(':').append(circuitBreakKey).append("_")
                .append(callerService.length()).append(':').append(callerService).append("_")
                .append(callerVersion.length()).append(':').append(callerVersion).append("_")
                .append(calledService.length()).append(':').append(calledService).append("_")
                .append(calledServiceVersion.length()).append(':').append(calledServiceVersion).append("_")
                .append(calledSenario.length()).append(':').append(calledSenario).append("_")
                .append(calledScenarioVersion.length()).append(':').append(calledScenarioVersion);

        return keyBuilder.toString();
    }

    /**
     * Identifies one caller tuple so refresh can rebuild its composite key; equality compares all
     * six fields null-safely.
     */
    private class CallerInfo {
        private String callerService;
        private String callerServiceVersion;
        private String calledService;
        private String calledServiceVersion;
        private String calledSenario;
        private String calledSenarioVersion;

        private CallerInfo(String callerService, String callerServiceVersion, String calledService,
                String calledServiceVersion, String calledSenario, String calledSenarioVersion) {
            this.callerService = callerService;
            this.callerServiceVersion = callerServiceVersion;
            this.calledService = calledService;
            this.calledServiceVersion = calledServiceVersion;
            this.calledSenario = calledSenario;
            this.calledSenarioVersion = calledSenarioVersion;
        }

        @Override
        public int hashCode() {
            // Joins the fields like key() but without length prefixes and with no separator
            // between scenario and scenario version; length() is called on each field, so every
            // field must be non-null here, and equal objects still hash equally because equal
            // fields give equal strings.
            StringBuilder keyBuilder = new StringBuilder(callerService.length() + callerServiceVersion.length()
                    + calledService.length() + calledServiceVersion.length()
                    + calledSenario.length() + calledSenarioVersion.length() + 2);

            keyBuilder
                    .append(callerService).append("_")
                    .append(callerServiceVersion).append("_")
                    .append(calledService).append("_")
                    .append(calledServiceVersion).append("_")
                    .append(calledSenario)
                    .append(calledSenarioVersion);
            return keyBuilder.toString().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CallerInfo that = (CallerInfo) o;

            if (callerService != null ? !callerService.equals(that.callerService) : that.callerService != null) {
                return false;
            }
            if (callerServiceVersion != null ? !callerServiceVersion.equals(that.callerServiceVersion) : that.callerServiceVersion != null) {
                return false;
            }
            if (calledService != null ? !calledService.equals(that.calledService) : that.calledService != null) {
                return false;
            }
            if (calledServiceVersion != null ? !calledServiceVersion.equals(that.calledServiceVersion) : that.calledServiceVersion != null) {
                return false;
            }
            if (calledSenario != null ? !calledSenario.equals(that.calledSenario) : that.calledSenario != null) {
                return false;
            }
            return calledSenarioVersion != null ? calledSenarioVersion.equals(that.calledSenarioVersion) : that.calledSenarioVersion == null;

        }
    }

    /**
     * System key to the set of caller tuples that get has seen for it; judgeAndPut and
     * resetCircuitCache iterate this set on refresh.
     */
    private final Map<String, Set<CallerInfo>> CALLINFO_CACHE = new ConcurrentHashMap<String, Set<CallerInfo>>(128);

    /**
     * Returns the tuple only when this call added it, and null when an equal one was already
     * present, which makes get return null without computing a decision.
     */
    private final CallerInfo addCallInfo0(ConcurrentHashSet<CallerInfo> callerInfos, CallerInfo callerInfo) {
        if (callerInfos.addIfAbsent(callerInfo)) {
            return callerInfo;
        }

        return null;
    }

    /**
     * Registers the tuple under the system key and returns it, or returns null if an equal tuple
     * was already registered. When no set exists yet, a new one is published with putIfAbsent; if
     * another thread won that race, the tuple is added to the winner's set so no registration is
     * lost. The casts require every stored set to be a ConcurrentHashSet, which holds because only
     * this method creates them.
     */
    private final CallerInfo addCallerInfo(String circuitBreakKey, String callerService,
            String callerServiceVersion, String calledService,
            String calledServiceVersion, String calledSenario,
            String calledSenarioVersion) {

        CallerInfo callerInfo = new CallerInfo(callerService, callerServiceVersion, calledService, calledServiceVersion,
                calledSenario, calledSenarioVersion);

        Set<CallerInfo> callerInfos = CALLINFO_CACHE.get(circuitBreakKey);
        if (callerInfos != null) {
            return addCallInfo0((ConcurrentHashSet<CallerInfo>) callerInfos, callerInfo);
        }

        Set<CallerInfo> newCallInfos = new ConcurrentHashSet<CallerInfo>(32);
        newCallInfos.add(callerInfo);

        Set<CallerInfo> existCallInfos = CALLINFO_CACHE.putIfAbsent(circuitBreakKey, newCallInfos);
        if (existCallInfos != null) {
            return addCallInfo0((ConcurrentHashSet<CallerInfo>) existCallInfos, callerInfo);
        }

        return callerInfo;
    }

    /**
     * Computes and stores the decision for one tuple, synchronized so evaluations from get and
     * refresh do not interleave. A new info is published before its state is set; if putIfAbsent
     * finds an existing one, the method returns and leaves that entry as it is. An existing info
     * is re-evaluated in place, which is how refresh updates earlier decisions.
     */
    private final synchronized void judgeAndPut0(String circuitBreakKey, String callerService,
            String callerServiceVersion, String calledService,
            String calledServiceVersion, String calledSenario,
            String calledSenarioVersion) {

        String key = key(circuitBreakKey, callerService,
                callerServiceVersion, calledService,
                calledServiceVersion, calledSenario,
                calledSenarioVersion);

        CircuitbreakInfo circuitbreakInfo = CIRCUIT_CACHE.get(key);
        if (circuitbreakInfo == null) {
            circuitbreakInfo = new CircuitbreakInfo();
            if (CIRCUIT_CACHE.putIfAbsent(key, circuitbreakInfo) != null) {
                return;
            }
        }

        List<Circuitbreak> circuitbreaks = circuitCache.get(circuitBreakKey);
        // No rules for the system (never notified, or removed by an empty notification) gives
        // NO_CIRCUIT.
        if (circuitbreaks == null || circuitbreaks.isEmpty()) {
            circuitbreakInfo.state = State.NO_CIRCUIT;
            return;
        }

        // Rules are tried in list order and the first whose three patterns all match wins; e.g.
        // with rules [A: caller "order.*", B: caller ".*"] and caller "order1", both other
        // patterns matching, A is stored as a one-element list even though B also matches.
        for (Circuitbreak circuitbreak : circuitbreaks) {
            PrepareRegCircuitbreak prepareRegCircuitbreak = (PrepareRegCircuitbreak) circuitbreak;
            Pattern callerServiceReg = prepareRegCircuitbreak.getCallerServiceReg();
            Pattern calledServiceReg = prepareRegCircuitbreak.getCalledServiceReg();
            Pattern calledScenarioReg = prepareRegCircuitbreak.getCalledScenarioReg();
            // Rules whose caller or called service pattern was blank in prepareReg never received
            // patterns and are skipped here.
            if (callerServiceReg == null || calledServiceReg == null || calledScenarioReg == null) {
                continue;
            }
            Matcher callerServiceMatcher = callerServiceReg.matcher(callerService);
            Matcher calledServiceMatcher = calledServiceReg.matcher(calledService);
            Matcher calledScenarioMatcher = calledScenarioReg.matcher(calledSenario);
            // matches() needs the whole string to match, not a substring; versions are not
            // compared against any pattern.
            if (callerServiceMatcher.matches() && calledServiceMatcher.matches() &&
                    calledScenarioMatcher.matches()) {
                List<Circuitbreak> circuitbreakList = new ArrayList<Circuitbreak>(1);
                circuitbreakList.add(circuitbreak);
                circuitbreakInfo.circuitbreaks = circuitbreakList;
                circuitbreakInfo.state = State.PROPER_CIRCUIT;
                return;
            }
        }

        // Reached when rules exist but none matched; circuitbreaks keeps whatever it held before,
        // but get ignores it in this state.
        circuitbreakInfo.state = State.NO_PROPER_CIRCUIT;
    }

    /**
     * Returns the list holding the one matching rule, or null when no rule applies. Every argument
     * must be non-null because key() calls length() on each. T is an unchecked cast of that list,
     * so callers must expect a List<Circuitbreak>.
     */
    public <T> T get(String circuitBreakKey, String callerService, String callerVersion, String calledService,
            String calledServiceVersion, String calledSenario, String calledScenarioVersion) {
        String key = key(circuitBreakKey, callerService, callerVersion, calledService,
                calledServiceVersion, calledSenario, calledScenarioVersion);

        CircuitbreakInfo circuitbreakInfo = CIRCUIT_CACHE.get(key);
        // Cached decision: rules come back only for PROPER_CIRCUIT, so tuples reset by an empty
        // notification or left unmatched read as null.
        if (circuitbreakInfo != null) {
            return circuitbreakInfo.state == State.PROPER_CIRCUIT ?
                    (circuitbreakInfo.circuitbreaks == null ? null : (T) circuitbreakInfo.circuitbreaks) :
                    null;
        }

        CallerInfo callerInfo = addCallerInfo(circuitBreakKey, callerService, callerVersion,
                calledService, calledServiceVersion, calledSenario, calledScenarioVersion);
        // An equal tuple was already registered, so this call returns null instead of computing
        // the decision itself.
        if (callerInfo == null) {
            return null;
        }

        judgeAndPut0(circuitBreakKey, callerService, callerVersion,
                calledService, calledServiceVersion, calledSenario,
                calledScenarioVersion);

        // judgeAndPut0 has stored an entry for this key by now, so the lookup is non-null; the
        // list is returned without a state check, and it is assigned only when a rule matched.
        circuitbreakInfo = CIRCUIT_CACHE.get(key);
        return circuitbreakInfo.circuitbreaks == null ? null : (T) circuitbreakInfo.circuitbreaks;
    }

    /**
     * Marks every cached decision for the system's known tuples as NO_CIRCUIT, without removing
     * the decisions or the tuples, so a later non-empty refresh can re-evaluate them through
     * judgeAndPut.
     */
    private final void resetCircuitCache(String circuitKey) {
        Set<CallerInfo> callerInfos = CALLINFO_CACHE.get(circuitKey);
        if (callerInfos == null) {
            return;
        }

        for (CallerInfo callerInfo : callerInfos) {
            CircuitbreakInfo circuitbreakInfo = CIRCUIT_CACHE.get(
                    key(circuitKey,
                            callerInfo.callerService,
                            callerInfo.callerServiceVersion,
                            callerInfo.calledService,
                            callerInfo.calledServiceVersion,
                            callerInfo.calledSenario,
                            callerInfo.calledSenarioVersion
                    )
            );
            // A tuple can be registered before judgeAndPut0 has stored its decision, so this
            // lookup may miss.
            if (circuitbreakInfo == null) {
                continue;
            }
            circuitbreakInfo.state = State.NO_CIRCUIT;
        }
    }


    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        // get's circuitBreakKey must equal this derived key for its lookups to see the rules
        // stored here.
        String key = Circuitbreak.toSystemKey(notify.getSystemCode());
        List<String> uris = notify.getUris();
        // No URIs means the system has no rules: they are dropped and every cached decision is
        // reset to NO_CIRCUIT.
        if (uris == null || uris.isEmpty()) {
            circuitCache.remove(key);
            resetCircuitCache(key);
            return true;
        }

        return refreshCircuitbreak(key, notify);
    }

    /**
     * Compiles each rule's patterns in place and returns the same list. Rules with a blank caller
     * or called service pattern are left without patterns; a blank scenario pattern becomes
     * "(\\S)+", which with matches() accepts any non-empty scenario that has no whitespace. An
     * invalid expression makes Pattern.compile throw PatternSyntaxException, which leaves refresh
     * before circuitCache is updated. The cast requires every entry to be a
     * PrepareRegCircuitbreak.
     */
    private List<Circuitbreak> prepareReg(List<Circuitbreak> circuitbreaks) {
        for (Circuitbreak circuitbreak : circuitbreaks) {
            PrepareRegCircuitbreak prepareRegCircuitbreak = (PrepareRegCircuitbreak) circuitbreak;
            String callerServicePattern = circuitbreak.getService();
            String calledServicePattern = circuitbreak.getTargetService();
            String calledScenarioPattern = circuitbreak.getTargetScene();
            if (StringUtils.isBlank(callerServicePattern) || StringUtils.isBlank(calledServicePattern)) {
                continue;
            }
            Pattern callerServiceReg = Pattern.compile(callerServicePattern);
            Pattern calledServiceReg = Pattern.compile(calledServicePattern);
            Pattern calledScenarioReg = StringUtils.isBlank(calledScenarioPattern) ? Pattern.compile("(\\S)+") :
                    Pattern.compile(calledScenarioPattern);
            prepareRegCircuitbreak.setCallerServiceReg(callerServiceReg).setCalledServiceReg(calledServiceReg)
                    .setCalledScenarioReg(calledScenarioReg);
        }

        return circuitbreaks;
    }

    /**
     * Re-runs judgeAndPut0 for every tuple recorded under the system key so that their cached
     * decisions follow the new rules; tuples that get has never seen are not evaluated.
     */
    private final void judgeAndPut(String key) {
        Set<CallerInfo> callerInfos = CALLINFO_CACHE.get(key);
        if (callerInfos == null) {
            return;
        }
        for (CallerInfo callerInfo : callerInfos) {
            judgeAndPut0(key, callerInfo.callerService, callerInfo.callerServiceVersion, callerInfo.calledService,
                    callerInfo.calledServiceVersion, callerInfo.calledSenario, callerInfo.calledSenarioVersion);
        }
    }

    /**
     * The new rules are stored before judgeAndPut runs, because judgeAndPut0 reads them from
     * circuitCache.
     */
    private boolean refreshCircuitbreak(String key, NotifyBean notify) {
        List<String> uris = notify.getUris();

        circuitCache.put(key, prepareReg(toCircuitbreaks(uris)));

        judgeAndPut(key);

        return true;
    }

    /**
     * Parses each URI into a rule, keeping order; that order becomes the match priority in
     * judgeAndPut0.
     */
    private List<Circuitbreak> toCircuitbreaks(List<String> uris) {
        List<Circuitbreak> breaks = new ArrayList<Circuitbreak>(uris.size());
        for (String uri : uris) {
            breaks.add(PrepareRegCircuitbreak.valueOf(uri));
        }
        return breaks;
    }
}
