/*
 * Handles the /vsign command and its tab completion for managed server signs. onCommand picks a
 * handler from the lowercased first argument. Each handler checks a permission node through
 * permitted (except queue), validates its arguments and changes state through SignManager. Where a
 * change is visible, it then redraws signs through SignRenderer. Replies go out as MessageService
 * keys with placeholder maps, and every path returns true, so Bukkit never prints the command's
 * own usage text. onTabComplete proposes candidates from the same managers and filters them by
 * what the player has already typed.
 */
package studio.zaldelio.vserversigns.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import studio.zaldelio.vserversigns.VServerSignsPlugin;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.gui.AdminMenu;
import studio.zaldelio.vserversigns.listener.SignListener;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.network.Endpoint;
import studio.zaldelio.vserversigns.network.PoolService;
import studio.zaldelio.vserversigns.network.QueueService;
import studio.zaldelio.vserversigns.sign.SignManager;
import studio.zaldelio.vserversigns.sign.SignRenderer;

public final class VSignCommand implements CommandExecutor, TabCompleter {
    /**
     * All collaborators come in through the constructor and are never reassigned; the handlers
     * only read and call through them.
     */
    private final VServerSignsPlugin plugin; private final SignManager manager; private final SignRenderer renderer; private final SignListener listener;
    private final MessageService messages; private final ProfileService profiles; private final PoolService pools; private final QueueService queue; private final AdminMenu adminMenu;
    public VSignCommand(VServerSignsPlugin plugin, SignManager manager, SignRenderer renderer, SignListener listener, MessageService messages, ProfileService profiles, PoolService pools, QueueService queue, AdminMenu adminMenu) { this.plugin = plugin; this.manager=manager; this.renderer=renderer; this.listener=listener; this.messages=messages; this.profiles=profiles; this.pools=pools; this.queue=queue; this.adminMenu=adminMenu; }

    /**
     * No arguments, or a first argument of "help", shows the help list. The switch lowercases with
     * Locale.ROOT so that matching does not depend on the server's default locale. Several
     * subcommands have aliases, and any unknown word falls back to help instead of returning
     * false.
     */
    @Override public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) { messages.sendList(sender, "help"); return true; }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender,args);
            case "remove", "delete" -> remove(sender,args);
            case "maintenance", "maint" -> maintenance(sender,args);
            case "group", "groups" -> group(sender,args);
            case "list" -> list(sender);
            case "info" -> info(sender,args);
            case "refresh" -> refresh(sender);
            case "template", "templates" -> template(sender,args);
            case "set", "edit" -> set(sender,args);
            case "queue" -> queue(sender,args);
            case "editor", "gui" -> editor(sender,args);
            case "reload" -> reload(sender);
            default -> { messages.sendList(sender,"help"); yield true; }
        };
    }

    private boolean create(CommandSender sender, String[] args) {
        if (!permitted(sender,"vserversigns.create")) return true;
        if (!(sender instanceof Player player)) { messages.send(sender,"player-only"); return true; }
        if (args.length < 4) { messages.send(sender,"usage-create"); return true; }
        String id=args[1]; if (!id.matches("[A-Za-z0-9_-]{1,48}")) { messages.send(sender,"invalid-id"); return true; }
        ConnectionMode mode=ConnectionMode.parse(args[2]); if (mode == null) { messages.send(sender,"invalid-mode"); return true; }
        // Only DIRECT targets are parsed as endpoints here; other modes pass the raw text through
        // and rely only on the blank check on the next line.
        String target=args[3]; if (mode == ConnectionMode.DIRECT && Endpoint.parse(target).isEmpty()) { messages.send(sender,"invalid-address"); return true; }
        if (target.isBlank()) { messages.send(sender,"invalid-address"); return true; }
        if (manager.sign(id).isPresent()) { messages.send(sender,"sign-exists",Map.of("id",id)); return true; }
        // getTargetBlockExact gives null when no block is within 6 blocks of the player's line of
        // sight, so null and non-sign blocks both lead to the same "look-at-sign" reply.
        Block block = player.getTargetBlockExact(6);
        if (block==null || !(block.getState() instanceof Sign)) { messages.send(sender,"look-at-sign"); return true; }
        SignRecord existing=manager.at(block.getLocation()).orElse(null); if(existing!=null){messages.send(sender,"sign-location-used",Map.of("id",existing.id()));return true;}
        // After the location check, backingConflict is consulted so the new sign cannot share a
        // backing block with an existing record.
        SignRecord backingConflict=manager.backingConflict(block).orElse(null); if(backingConflict!=null){messages.send(sender,"backing-block-used",Map.of("id",backingConflict.id()));return true;}
        // Only the group name's format is checked here, using the same pattern as sign ids; the
        // manager receives the name as given.
        if (args.length>=5 && !validName(args[4])) { messages.send(sender,"invalid-group"); return true; }
        SignRecord sign=manager.create(id,block,mode,target,args.length>=5?args[4]:null); renderer.render(sign);
        messages.send(sender,"sign-created",Map.of("id",sign.id(),"target",target,"mode",mode.name().toLowerCase(Locale.ROOT))); return true;
    }

    /**
     * With an id argument the sign is looked up by id; without one it uses the sign the player is
     * looking at. In that case the not-found reply shows the literal "looked-at sign" instead of
     * an id.
     */
    private boolean remove(CommandSender sender,String[] args){ if(!permitted(sender,"vserversigns.remove"))return true; SignRecord s=args.length>=2?manager.sign(args[1]).orElse(null):lookedAt(sender); if(s==null){messages.send(sender,"sign-not-found",Map.of("id",args.length>=2?args[1]:"looked-at sign"));return true;} manager.remove(s.id()); messages.send(sender,"sign-removed",Map.of("id",s.id())); return true; }

    /**
     * args[1] is either a sign id or "group:<name>". It is lowercased first, so "Group:Hub"
     * becomes group "hub". The current state is read before maintenanceValue so that "toggle" can
     * invert it.
     */
    private boolean maintenance(CommandSender sender,String[] args){
        if(!permitted(sender,"vserversigns.maintenance"))return true;
        if(args.length<3){messages.send(sender,"usage-maintenance");return true;}
        // substring(6) drops the six characters of "group:".
        String raw=args[1].toLowerCase(Locale.ROOT); boolean group=raw.startsWith("group:"); String name=group?raw.substring(6):raw;
        // A missing sign or group counts as false. A toggle on it therefore yields true, and the
        // set call that follows fails and reports not-found.
        boolean current=group?manager.groups().stream().filter(g->g.name().equals(name)).map(g->g.maintenance()).findFirst().orElse(false):manager.sign(name).map(SignRecord::maintenance).orElse(false);
        Boolean value=maintenanceValue(args[2],current); if(value==null){messages.send(sender,"usage-maintenance");return true;}
        boolean ok=group?manager.setGroupMaintenance(name,value):manager.setSignMaintenance(name,value); if(!ok){messages.send(sender,group?"group-not-found":"sign-not-found",Map.of(group?"group":"id",name));return true;}
        // A group change redraws every sign whose group equals the name; a sign change redraws
        // only that sign.
        if(group)manager.signs().stream().filter(s->name.equals(s.group())).forEach(renderer::render);else manager.sign(name).ifPresent(renderer::render);
        messages.send(sender,"maintenance-set",Map.of("target",group?"group:"+name:name,"state",value?"enabled":"disabled")); return true;
    }

    /**
     * Every group action, including list, is gated by the maintenance permission. Each action also
     * has a minimum argument count; a known action with too few arguments falls through to the
     * usage reply.
     */
    private boolean group(CommandSender sender,String[] args){
        if(!permitted(sender,"vserversigns.maintenance"))return true;
        if(args.length<2){messages.send(sender,"usage-group");return true;}
        String action=args[1].toLowerCase(Locale.ROOT);
        if(action.equals("list"))return listGroups(sender);
        if(action.equals("create")&&args.length>=3){if(!validName(args[2])){messages.send(sender,"invalid-group");return true;}boolean created=manager.createGroup(args[2]);messages.send(sender,created?"group-created":"group-exists",Map.of("group",args[2]));return true;}
        if(action.equals("delete")&&args.length>=3){boolean deleted=manager.deleteGroup(args[2]);messages.send(sender,deleted?"group-deleted":"group-not-found",Map.of("group",args[2]));return true;}
        // The group's existence is checked first, so a false result from assignGroup is reported
        // as a missing sign.
        if(action.equals("add")&&args.length>=4){if(!manager.hasGroup(args[2])){messages.send(sender,"group-not-found",Map.of("group",args[2]));return true;}if(!manager.assignGroup(args[3],args[2])){messages.send(sender,"sign-not-found",Map.of("id",args[3]));return true;}messages.send(sender,"group-member-added",Map.of("group",args[2],"id",args[3]));return true;}
        if(action.equals("remove")&&args.length>=3){if(!manager.ungroup(args[2])){messages.send(sender,"sign-not-found",Map.of("id",args[2]));return true;}messages.send(sender,"group-member-removed",Map.of("id",args[2]));return true;}
        // Builds a synthetic argument array in the form maintenance() expects. The permission is
        // checked again there, and that second check passes because the same node was just
        // checked.
        if(action.equals("maintenance")&&args.length>=4)return maintenance(sender,new String[]{"maintenance","group:"+args[2],args[3]});
        messages.send(sender,"usage-group");return true;
    }

    /**
     * Prints a header with the sign count, or a placeholder line when there are none. It then
     * prints one row per sign with its live state from manager.state; a null group shows as
     * "none".
     */
    private boolean list(CommandSender sender){ if(!permitted(sender,"vserversigns.info"))return true; sender.sendMessage(messages.parse("<gradient:#55FFFF:#5555FF><bold>Managed signs</bold></gradient> <gray>(<count>)</gray>",Map.of("count",manager.signs().size()))); if(manager.signs().isEmpty())sender.sendMessage(messages.parse("<gray>No signs have been created yet.</gray>",Map.of())); for(SignRecord s:manager.signs()){ sender.sendMessage(messages.parse("<aqua><id></aqua> <dark_gray>-></dark_gray> <white><target></white> <dark_gray>(<mode>, <state>, group: <group>)</dark_gray>",Map.of("id",s.id(),"target",s.target(),"mode",s.mode().name().toLowerCase(Locale.ROOT),"state",manager.state(s).name().toLowerCase(Locale.ROOT),"group",s.group()==null?"none":s.group()))); } return true; }
    /**
     * Reached only through group(), which has already checked permission. The member count for
     * each group scans every sign, so the cost grows with groups times signs.
     */
    private boolean listGroups(CommandSender sender){sender.sendMessage(messages.parse("<gradient:#55FFFF:#5555FF><bold>Sign groups</bold></gradient> <gray>(<count>)</gray>",Map.of("count",manager.groups().size())));for(var g:manager.groups()){long members=manager.signs().stream().filter(s->g.name().equals(s.group())).count();sender.sendMessage(messages.parse("<aqua><group></aqua> <dark_gray>|</dark_gray> <gray>members:</gray> <white><members></white> <dark_gray>|</dark_gray> <gray>maintenance:</gray> <white><maintenance></white>",Map.of("group",g.name(),"members",members,"maintenance",g.maintenance())));}return true;}
    /**
     * Players get the listener's detailed info view. Other senders, such as the console, get a
     * one-line plain text summary built from the record.
     */
    private boolean info(CommandSender sender,String[] args){ if(!permitted(sender,"vserversigns.info"))return true; SignRecord s=args.length>=2?manager.sign(args[1]).orElse(null):lookedAt(sender); if(s==null){messages.send(sender,"sign-not-found",Map.of("id",args.length>=2?args[1]:"looked-at sign"));return true;} if(sender instanceof Player p)listener.sendInfo(p,s); else sender.sendMessage(s.id()+" -> "+s.target()+" ("+s.mode()+", "+manager.state(s)+")"); return true; }
    /**
     * The reply is sent right after refreshStatuses is called.
     */
    private boolean refresh(CommandSender sender){ if(!permitted(sender,"vserversigns.info"))return true; plugin.refreshStatuses(); messages.send(sender,"refresh-started"); return true; }
    private boolean reload(CommandSender sender){ if(!permitted(sender,"vserversigns.reload"))return true; plugin.reloadPlugin(); messages.send(sender,"reloaded"); return true; }


    /**
     * Needs at least an id, an option and a value. Only "name" uses every argument from index 3
     * onward, so "/vsign set lobby1 name Main Lobby" stores "Main Lobby". The other options read
     * only args[3], and "target" also reads args[4].
     */
    private boolean set(CommandSender sender,String[] args){
        if(!permitted(sender,"vserversigns.edit")) return true;
        if(args.length<4){messages.send(sender,"usage-set");return true;}
        String id=args[1]; SignRecord sign=manager.sign(id).orElse(null);
        if(sign==null){messages.send(sender,"sign-not-found",Map.of("id",id));return true;}
        String option=args[2].toLowerCase(Locale.ROOT); boolean ok;
        switch(option){
            case "name","display-name" -> ok=manager.updateDisplayName(id,String.join(" ",Arrays.copyOfRange(args,3,args.length)));
            // The profile must exist in ProfileService before it is stored.
            case "profile" -> { if(!profiles.exists(args[3])){messages.send(sender,"profile-not-found",Map.of("profile",args[3]));return true;} ok=manager.updateProfile(id,args[3]); }
            case "permission" -> ok=manager.updatePermission(id,args[3]);
            // "none", in any case, skips the pool existence check and is passed on to updatePool
            // unchanged.
            case "pool" -> { if(!args[3].equalsIgnoreCase("none")&&pools.pool(args[3]).isEmpty()){messages.send(sender,"pool-not-found",Map.of("pool",args[3]));return true;} ok=manager.updatePool(id,args[3]); }
            // A fallback must be "none" or text that ServerTarget.parse accepts.
            case "fallback" -> { if(!args[3].equalsIgnoreCase("none")&&ServerTarget.parse(args[3]).isEmpty()){messages.send(sender,"invalid-fallback");return true;} ok=manager.updateFallback(id,args[3]); }
            // A null mode reports invalid-mode; otherwise the failure can only be a DIRECT address
            // that Endpoint.parse rejects.
            case "target" -> { if(args.length<5){messages.send(sender,"usage-set");return true;} ConnectionMode mode=ConnectionMode.parse(args[3]); if(mode==null||(mode==ConnectionMode.DIRECT&&Endpoint.parse(args[4]).isEmpty())){messages.send(sender,mode==null?"invalid-mode":"invalid-address");return true;} ok=manager.updateTarget(id,mode,args[4]); }
            default -> { messages.send(sender,"usage-set");return true; }
        }
        // When the manager reports no change, nothing is sent to the sender. On success the sign
        // is redrawn and a status refresh is started.
        if(ok){renderer.render(sign);plugin.refreshStatuses();messages.send(sender,"sign-updated",Map.of("id",id,"option",option));}
        return true;
    }

    /**
     * Has no permission check. "leave" removes the player from the queue and reports when they
     * were not queued; any other second word, or none, shows the player's queue status.
     */
    private boolean queue(CommandSender sender,String[] args){
        if(sender instanceof Player p){
            if(args.length>=2&&args[1].equalsIgnoreCase("leave")){if(!queue.leave(p,true))messages.send(p,"queue-not-queued");return true;}
            queue.sendStatus(p);return true;
        }
        messages.send(sender,"player-only");return true;
    }



    /**
     * With an id, opens the admin menu on that sign, or replies not-found. Without an id, opens
     * the menu through its int overload with 0. Console senders get the player-only reply.
     */
    private boolean editor(CommandSender sender,String[] args){
        if(!permitted(sender,"vserversigns.edit")) return true;
        if(sender instanceof Player player){
            if(args.length>=2){
                SignRecord sign=manager.sign(args[1]).orElse(null);
                if(sign==null) messages.send(player,"sign-not-found",Map.of("id",args[1]));
                else adminMenu.open(player,sign);
            } else adminMenu.open(player,0);
            return true;
        }
        messages.send(sender,"player-only");return true;
    }

    /**
     * Gated by the reload permission. No argument or "list" shows the active layout source and the
     * template names sorted alphabetically. Both "apply <name>" and a bare "<name>" apply a
     * template, but "apply" alone gives the usage reply.
     */
    private boolean template(CommandSender sender,String[] args){
        if(!permitted(sender,"vserversigns.reload")) return true;
        if(args.length<2||args[1].equalsIgnoreCase("list")){
            sender.sendMessage(messages.parse("<gradient:#55FFFF:#5555FF><bold>Layout templates</bold></gradient> <gray>(current source: <white><current></white>)</gray>",Map.of("current",plugin.activeLayoutSource())));
            sender.sendMessage(messages.parse("<gray>Available:</gray> <white><templates></white>",Map.of("templates",String.join(", ",plugin.layoutTemplates().stream().sorted().toList()))));
            return true;
        }
        String name=args[1].equalsIgnoreCase("apply")?(args.length>=3?args[2]:null):args[1];
        if(name==null){messages.send(sender,"usage-template");return true;}
        // A false result from applyLayoutTemplate is reported as an unknown template.
        if(!plugin.applyLayoutTemplate(name)){messages.send(sender,"template-not-found",Map.of("template",name));return true;}
        messages.send(sender,"template-applied",Map.of("template",name));return true;
    }

    /**
     * Uses the same 6-block reach as create, but matches only a stored location and does not check
     * that the block is a sign. Non-players and unmanaged blocks give null.
     */
    private SignRecord lookedAt(CommandSender sender){ if(sender instanceof Player p){ Block b=p.getTargetBlockExact(6); return b==null?null:manager.at(b.getLocation()).orElse(null);} return null; }
    /**
     * Sends the no-permission reply itself, so callers only need to return true when it gives
     * false.
     */
    private boolean permitted(CommandSender sender,String permission){ if(sender.hasPermission(permission))return true; messages.send(sender,"no-permission"); return false; }
    /**
     * Returns a boxed Boolean so that null can mean an unrecognised word. "toggle" needs the
     * caller's current state, for example current true gives false.
     */
    private static Boolean maintenanceValue(String value,boolean current){ return switch(value.toLowerCase(Locale.ROOT)){ case "on","true","enable","enabled"->true; case "off","false","disable","disabled"->false; case "toggle"->!current; default->null; }; }
    /**
     * A null name is rejected before the regex runs; the 1–48 character pattern matches the one
     * create uses for ids.
     */
    private static boolean validName(String name){ return name!=null&&name.matches("[A-Za-z0-9_-]{1,48}"); }

    /**
     * Candidates depend on the subcommand word and the argument position, and the first matching
     * branch wins. Besides set/edit and editor/gui, aliases get no candidates. The list is then
     * filtered case-insensitively by the prefix of the last argument and sorted. For example,
     * "/vsign maintenance gr" offers every "group:<name>" entry and any sign ids starting with
     * "gr".
     */
    @Override public @Nullable List<String> onTabComplete(@NotNull CommandSender sender,@NotNull Command command,@NotNull String alias,@NotNull String[] args){ List<String> out=new ArrayList<>(); if(args.length==1)out.addAll(List.of("help","create","remove","maintenance","group","list","info","refresh","template","set","editor","queue","reload")); else if(args[0].equalsIgnoreCase("create")&&args.length==3)out.addAll(List.of("velocity","direct")); else if(args[0].equalsIgnoreCase("create")&&args.length==5)manager.groups().forEach(g->out.add(g.name())); else if((args[0].equalsIgnoreCase("remove")||args[0].equalsIgnoreCase("info"))&&args.length==2)manager.signs().forEach(s->out.add(s.id())); else if(args[0].equalsIgnoreCase("maintenance")&&args.length==2){manager.signs().forEach(s->out.add(s.id()));manager.groups().forEach(g->out.add("group:"+g.name()));} else if(args[0].equalsIgnoreCase("maintenance")&&args.length==3)out.addAll(List.of("on","off","toggle")); else if(args[0].equalsIgnoreCase("group")&&args.length==2)out.addAll(List.of("create","delete","add","remove","maintenance","list")); else if(args[0].equalsIgnoreCase("group")&&args.length==3&&List.of("delete","add","maintenance").contains(args[1].toLowerCase(Locale.ROOT)))manager.groups().forEach(g->out.add(g.name())); else if(args[0].equalsIgnoreCase("group")&&args.length==3&&args[1].equalsIgnoreCase("remove"))manager.signs().forEach(s->out.add(s.id())); else if(args[0].equalsIgnoreCase("group")&&args.length==4&&args[1].equalsIgnoreCase("add"))manager.signs().forEach(s->out.add(s.id())); else if(args[0].equalsIgnoreCase("group")&&args.length==4&&args[1].equalsIgnoreCase("maintenance"))out.addAll(List.of("on","off","toggle")); else if(args[0].equalsIgnoreCase("template")&&args.length==2){out.addAll(List.of("list","apply"));out.addAll(plugin.layoutTemplates());} else if(args[0].equalsIgnoreCase("template")&&args.length==3&&args[1].equalsIgnoreCase("apply"))out.addAll(plugin.layoutTemplates()); else if((args[0].equalsIgnoreCase("set")||args[0].equalsIgnoreCase("edit"))&&args.length==2)manager.signs().forEach(s->out.add(s.id())); else if((args[0].equalsIgnoreCase("set")||args[0].equalsIgnoreCase("edit"))&&args.length==3)out.addAll(List.of("name","profile","permission","pool","fallback","target")); else if((args[0].equalsIgnoreCase("set")||args[0].equalsIgnoreCase("edit"))&&args.length==4&&args[2].equalsIgnoreCase("profile"))out.addAll(profiles.names()); else if((args[0].equalsIgnoreCase("set")||args[0].equalsIgnoreCase("edit"))&&args.length==4&&args[2].equalsIgnoreCase("pool")){out.add("none");out.addAll(pools.names());} else if((args[0].equalsIgnoreCase("set")||args[0].equalsIgnoreCase("edit"))&&args.length==4&&args[2].equalsIgnoreCase("fallback"))out.addAll(List.of("none","velocity:","direct:")); else if((args[0].equalsIgnoreCase("set")||args[0].equalsIgnoreCase("edit"))&&args.length==4&&args[2].equalsIgnoreCase("target"))out.addAll(List.of("velocity","direct")); else if((args[0].equalsIgnoreCase("set")||args[0].equalsIgnoreCase("edit"))&&args.length==4&&args[2].equalsIgnoreCase("permission"))out.add("none"); else if(args[0].equalsIgnoreCase("queue")&&args.length==2)out.addAll(List.of("status","leave")); else if((args[0].equalsIgnoreCase("editor")||args[0].equalsIgnoreCase("gui"))&&args.length==2)manager.signs().forEach(s->out.add(s.id())); String prefix=args[args.length-1].toLowerCase(Locale.ROOT); return out.stream().filter(v->v.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList(); }
}
