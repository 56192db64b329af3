package com.torvotra.netplay.fragments.mobile;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvotra.netplay.activities.SportsActivity;

public class SportsHomeWebViewClient extends WebViewClient {

    /**
     * Used only to get the hosting activity when a card is tapped; that activity is null once the
     * fragment is detached.
     */
    private final HomeFragment fragment;

    public SportsHomeWebViewClient(HomeFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The script names each game by up to two teams. It first takes image alt or title text, cuts
     * it at a file extension, turns underscores and hyphens into spaces, drops the words logo,
     * escudo, team and time, and keeps results of 2 to 34 characters; for example,
     * "red_lions-escudo.png" becomes "red lions". Any missing name comes from the card text after
     * times, scores and status words are blanked, split on wide gaps, "|", bullets, VS or X,
     * keeping pieces of 3 to 31 characters that contain no competition words.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // build() is scheduled at 450, 1200 and 2400 ms. While no game is found or it throws, it
        // retries every 650 ms, up to 15 tries, because the page may render its games after
        // onPageFinished. Once one build has drawn the cards, the others do nothing. A game needs an HH:MM time, no "finalizado", two images and two names.
        // Its card is the outermost ancestor within 7 levels that passes the size and text checks.
        // Times are minutes of the day, and games more than 120 minutes before now sort as
        // tomorrow (+1440). Example at 20:00 (1200): a 17:30 game (1050) sorts last, and non-live
        // games before 18:30 (1110) are dropped; at most 8 remain. If that drops every game, the
        // first 8 in sorted order are kept.
        String js =
            "(function(){" +
            "var tries=0;var built=false;" +
            "function tx(e){return ((e&&e.innerText)||'').replace(/\\s+/g,' ').trim();}" +
            "function timeOf(t){var m=t.match(/\\b([01]?\\d|2[0-3]):([0-5]\\d)\\b/);return m?m[0]:'';}" +
            "function mins(h){var a=h.split(':');return (+a[0])*60+(+a[1]);}" +
            "function cleanName(x){return (x||'').replace(/\\.(png|jpg|jpeg|webp).*$/i,'').replace(/[_-]+/g,' ').replace(/\\b(logo|escudo|team|time)\\b/ig,' ').replace(/\\s+/g,' ').trim();}" +
            "function pickNames(el){var out=[];var imgs=[].slice.call(el.querySelectorAll('img'));for(var i=0;i<imgs.length;i++){var n=cleanName(imgs[i].getAttribute('alt')||imgs[i].getAttribute('title')||'');if(n&&n.length>1&&n.length<35&&out.indexOf(n)<0)out.push(n);}" +
            "var text=tx(el).replace(/\\b\\d{1,2}:\\d{2}\\b/g,' ').replace(/\\b\\d+\\s*[xX-]\\s*\\d+\\b/g,' ').replace(/AO VIVO|FINALIZADO|AGENDADO|INTERVALO|PR\u00d3XIMOS?|TODOS|FAVORITOS|CANAIS?|ONDE ASSISTIR/ig,' ');" +
            "var bits=text.split(/\\s{2,}|\\||\u2022|\\bVS\\b|\\bX\\b/i);for(var j=0;j<bits.length&&out.length<2;j++){var b=bits[j].trim();if(b.length>2&&b.length<32&&!/campeonato|copa|liga|brasileir|premier|feminino|masculino/i.test(b)&&out.indexOf(b)<0)out.push(b);}return out.slice(0,2);}" +
            "function leagueOf(el){var x=el;for(var i=0;i<5&&x;i++,x=x.parentElement){var t=tx(x);var m=t.match(/(Brasileir[a\u00e3]o[^0-9|\u2022]{0,24}|Copa[^0-9|\u2022]{0,28}|Premier League|La Liga|Serie A|Champions League|Libertadores|Sul-Americana|Campeonato[^0-9|\u2022]{0,28})/i);if(m)return m[1].trim();}return 'JOGO DE HOJE';}" +
            "function smallestGame(e){var x=e,b=e;for(var i=0;i<7&&x&&x!==document.body;i++,x=x.parentElement){var r=x.getBoundingClientRect(),t=tx(x),im=x.querySelectorAll('img').length;if(r.width>180&&r.height>55&&r.height<260&&t.length>8&&t.length<220&&im>=2)b=x;}return b;}" +
            "function build(){if(built)return;try{tries++;" +
            "var buttons=[].slice.call(document.querySelectorAll('button,a,[role=button]')).filter(function(e){return /onde assistir|\\d+\\s*canais?/i.test(tx(e));});" +
            "var all=[].slice.call(document.querySelectorAll('div,article,li,section'));var seen=[],games=[];" +
            "for(var i=0;i<all.length;i++){var e=all[i],t=tx(e),tm=timeOf(t);" +
            "if(!tm||/finalizado/i.test(t)||e.querySelectorAll('img').length<2)continue;" +
            "var c=smallestGame(e);if(seen.indexOf(c)>=0)continue;var names=pickNames(c);if(names.length<2)continue;seen.push(c);" +
            "var imgs=[].slice.call(c.querySelectorAll('img')).filter(function(im){return im.src;}).slice(0,2);" +
            "var btn=[].slice.call(c.querySelectorAll('button,a,[role=button]')).filter(function(e){return /onde assistir|\\d+\\s*canais?/i.test(tx(e));})[0];" +
            "var idx=btn?buttons.indexOf(btn):-1;games.push({el:c,time:tm,minute:mins(tm),names:names,imgs:imgs,league:leagueOf(c),live:/ao vivo|intervalo|\\b\\d+\\s*[xX-]\\s*\\d+\\b/i.test(t),channels:(t.match(/(\\d+)\\s*canais?/i)||[])[1]||'',idx:idx});}" +
            "if(!games.length){if(tries<15)setTimeout(build,650);return;}" +
            "var now=new Date(),cur=now.getHours()*60+now.getMinutes();" +
            "games.sort(function(a,b){var aa=a.minute<cur-120?a.minute+1440:a.minute,bb=b.minute<cur-120?b.minute+1440:b.minute;return aa-bb;});" +
            "var sorted=games;games=games.filter(function(g){return g.live||g.minute>=cur-90;}).slice(0,8);" +
            "if(!games.length)games=sorted.slice(0,8);" +
            "built=true;document.documentElement.innerHTML='<head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\"></head><body><div id=\"row\"></div></body>';var row=document.getElementById('row');" +
            "for(var j=0;j<games.length;j++){var g=games[j],card=document.createElement('div');card.className='game';var i1=g.imgs[0]?g.imgs[0].src:'',i2=g.imgs[1]?g.imgs[1].src:'';" +
            "card.innerHTML='<div class=\"top\"><span class=\"league\">'+g.league+'</span><span class=\"time\">HOJE '+g.time+'</span></div><div class=\"field\"><div class=\"team\"><img src=\"'+i1+'\"><b>'+g.names[0]+'</b></div><div class=\"vs\">VS</div><div class=\"team\"><img src=\"'+i2+'\"><b>'+g.names[1]+'</b></div></div><div class=\"foot\"><span class=\"channels\">'+(g.channels?g.channels+' CANAIS':'ONDE ASSISTIR')+'</span><span class=\"status\">'+(g.live?'\u25cf AO VIVO':'PR\u00d3XIMO')+'</span></div>';" +
            "card.setAttribute('role','button');card.setAttribute('tabindex','0');card.setAttribute('data-idx',g.idx);card.onclick=function(){var n=this.getAttribute('data-idx');window.location.href=n&&n!=='-1'?'netplay://sports?idx='+encodeURIComponent(n):'netplay://sports';};card.onkeydown=function(ev){if(ev.key==='Enter'||ev.keyCode===13)this.click();};row.appendChild(card);}" +
            "var st=document.createElement('style');st.textContent='*{box-sizing:border-box}html,body{margin:0;background:#03050a;color:#fff;font-family:Arial,sans-serif;overflow:hidden}#row{height:100vh;display:flex;gap:10px;padding:6px 5px;overflow-x:auto;overflow-y:hidden;-webkit-overflow-scrolling:touch}.game{flex:0 0 270px;height:168px;cursor:pointer;border:1px solid #238844;border-radius:14px;overflow:hidden;background:#101010}.top{height:36px;background:#171717;display:flex;align-items:center;justify-content:space-between;padding:5px 8px}.league{background:#ff9d00;color:#111;border-radius:6px;padding:6px 8px;font-size:11px;font-weight:800;max-width:150px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}.time{font-size:11px;font-weight:800}.field{height:94px;background:linear-gradient(90deg,#05852b,#04932e);display:grid;grid-template-columns:1fr 42px 1fr;align-items:center}.team{height:94px;display:flex;flex-direction:column;align-items:center;justify-content:center;min-width:0}.team img{width:49px;height:49px;object-fit:contain}.team b{font-size:12px;margin-top:4px;max-width:95px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}.vs{width:38px;height:38px;border:2px solid rgba(255,255,255,.25);border-radius:50%;display:flex;align-items:center;justify-content:center;font-size:14px;font-weight:900}.foot{height:38px;background:#171717;display:flex;align-items:center;justify-content:space-between;padding:5px 8px}.channels{background:#fff;color:#111;padding:6px 8px;border-radius:6px;font-size:11px;font-weight:900}.status{color:#ff3344;font-size:11px;font-weight:900}';document.head.appendChild(st);" +
            "}catch(err){if(tries<15)setTimeout(build,650);}}" +
            "setTimeout(build,450);setTimeout(build,1200);setTimeout(build,2400);})();";

        view.loadUrl("javascript:" + js);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("netplay://sports")) {
            if (fragment != null) {
                Context ctx = fragment.getActivity();
                if (ctx != null) {
                    // If the fragment has no activity, the link is still consumed and nothing
                    // opens.
                    ctx.startActivity(new Intent(ctx, SportsActivity.class).putExtra("netplay_game_uri", url));
                }
            }
            // Returning true stops the web view from loading the custom link, so the card row
            // stays on screen.
            return true;
        }
        // Any other link is left to the web view to load.
        return false;
    }
}
