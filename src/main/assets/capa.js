/* Capa de la app sobre el sitio: precios, nombre, acento, favoritos, categorías bloqueadas
 * y traducción. Tienda la ejecuta dos veces por página tras `window.__capaCfg = {...}`; la segunda
 * solo reaplica la configuración. Con la app solo habla por Capa.postMessage(JSON). */
(() => {
  if (window.__capaActualizar) return window.__capaActualizar(window.__capaCfg);
  let cfg = {}, enviada = '', espera = 0;
  const trad = Object.create(null), pedidos = new Set(), hechos = new WeakMap();
  const PRECIO = /^\s*\$\s?\d[\d,]*(\.\d+)?\s*$/;
  const TEXTOS = 'h1,h2,h3,h4,h5,h6,label,legend,dt,th,summary,button,[role=button],[role=tab],nav a';
  const CORAZON = '[aria-label*="favorite" i],[aria-label*="favourite" i]';
  const ARTICULOS = 'a[href*="/items/"]';
  const $$ = (s, r = document) => [...r.querySelectorAll(s)];
  const enviar = o => window.Capa && window.Capa.postMessage(JSON.stringify(o));
  const abs = u => new URL(u, location.href).href;
  const idDe = h => (/\/items\/(\d+)/.exec(h) || [])[1];
  // Categorías de una URL: /catalog/<id> o ?catalog[]=<id>&catalog[]=...
  const cats = h => {
    const m = /\/catalog\/(\d+)/.exec(h);
    return m ? [+m[1]] : /\/catalog\b/.test(h) ? new URL(h, location.href).searchParams.getAll('catalog[]').map(Number).filter(n => n) : [];
  };
  const bloqueada = h => cats(h).some(c => cfg.bloqueadas.includes(c));
  const nombre = v => (v ? v.name || (typeof v == 'string' ? v : '') : '');
  const ESTADOS = {New: 'Nuevo', Used: 'Usado', Refurbished: 'Reacondicionado', Damaged: 'Dañado'};

  // Datos estructurados (schema.org) de la página, por tipo.
  const datos = () => {
    const r = {};
    for (const s of $$('script[type="application/ld+json"]')) {
      try {
        const v = JSON.parse(s.textContent);
        for (const o of [].concat(v, v['@graph'] || [])) if (o && !r[o['@type']]) r[o['@type']] = o;
      } catch (e) { /* bloque ilegible: se ignora */ }
    }
    return r;
  };
  const fotos = () => [].concat(((datos().Product || {}).image) || []).map(i => abs(i.url || i));

  // El artículo de la página, o null si no es una página de artículo.
  const articulo = () => {
    const id = idDe(location.pathname), d = datos(), p = d.Product;
    if (!id || !p) return null;
    const oferta = [].concat(p.offers || {})[0] || {}, migas = (d.BreadcrumbList || {}).itemListElement || [];
    const estado = nombre(p.itemCondition).replace(/^.*\//, '').replace(/Condition$/, '');
    return {
      id, titulo: nombre(p.name), marca: nombre(p.brand), talla: nombre(p.size),
      estado: ESTADOS[estado] || estado, foto: fotos()[0] || '', url: location.origin + location.pathname,
      precioOrigen: parseFloat(oferta.price) || 0,
      bloqueado: [].concat(migas).some(e => e && bloqueada(String((e.item && e.item['@id']) || e.item || '')))
    };
  };

  // La tarjeta de artículo que contiene a b (un solo artículo y no el de la página), o null.
  const tarjeta = b => {
    for (let e = b.parentElement; e && e !== document.body; e = e.parentElement) {
      const ids = new Set($$(ARTICULOS, e).map(l => idDe(l.href)));
      if (ids.size) return ids.size == 1 && !ids.has(idDe(location.pathname)) ? e : null;
    }
    return null;
  };
  const articuloDe = b => {
    const e = tarjeta(b);
    if (!e) return articulo();
    const l = e.querySelector(ARTICULOS), img = e.querySelector('img'), p = e.querySelector('[data-capa-precio]');
    return {
      id: idDe(l.href), titulo: l.title || (img && img.alt) || l.textContent.trim(), marca: '', talla: '', estado: '',
      foto: img ? img.src : '', url: l.href.split(/[?#]/)[0], precioOrigen: p ? +p.dataset.capaPrecio : 0, bloqueado: false
    };
  };

  // Señal de página lista, una vez por URL; en un catálogo, además su categoría y las que enlaza.
  const senal = () => {
    if (enviada == location.href || document.readyState == 'loading') return;
    enviada = location.href;
    const a = articulo();
    enviar(a ? {t: 'pagina', articulo: a} : {t: 'pagina'});
    const id = /^\/catalog\b/.test(location.pathname) && cats(location.href)[0];
    if (!id) return;
    const vistas = new Set([id]), hijos = [];
    for (const l of $$('a[href*="/catalog/"]')) {
      const h = cats(l.href)[0], n = l.textContent.trim();
      if (h && n && !vistas.has(h) && l.getClientRects().length) { vistas.add(h); hijos.push({id: h, nombre: n}); }
    }
    enviar({t: 'categoria', id, hijos});
  };

  // Nombre del sitio, precios y textos por traducir, en una pasada por los textos.
  const textos = () => {
    const sitio = (document.querySelector('meta[property="og:site_name"]') || {}).content, nuevos = [];
    if (sitio && document.title.includes(sitio)) document.title = document.title.split(sitio).join(cfg.app);
    const w = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);
    for (let t; (t = w.nextNode());) {
      const p = t.parentElement, v = t.nodeValue, s = v.trim();
      if (!s || !p || p.closest('script,style,noscript')) continue;
      if (sitio && v.includes(sitio)) t.nodeValue = v.split(sitio).join(cfg.app);
      else if (PRECIO.test(v)) {
        if (p.childNodes.length == 1 && p.dataset.capaPuesto != v) p.dataset.capaPrecio = s.replace(/[$,\s]/g, '');
      } else if (hechos.get(t) !== v && s != cfg.app && /[a-z]/i.test(s) && p.closest(TEXTOS)) {
        if (s in trad) hechos.set(t, (t.nodeValue = v.replace(s, () => trad[s])));
        else if (!pedidos.has(s)) { pedidos.add(s); nuevos.push(s); }
      }
    }
    for (const p of $$('[data-capa-precio]')) {
      if (!PRECIO.test(p.textContent)) { delete p.dataset.capaPrecio; delete p.dataset.capaPuesto; continue; }
      const s = '$' + (p.dataset.capaPrecio * cfg.mult).toFixed(2);
      p.dataset.capaPuesto = s;
      if (p.textContent != s) p.textContent = s;
    }
    if (nuevos.length) enviar({t: 'traducir', textos: nuevos});
  };

  const marcar = (e, atributo, si) => (si ? e.setAttribute(atributo, '') : e.removeAttribute(atributo));
  const aplicar = () => {
    if (!document.body) return;
    const c = `rgb(${cfg.acento})!important`, css = `[data-capa-oculto]{display:none!important}` +
      `[data-capa-fav]{color:${c}}[data-capa-fav] svg{fill:currentColor}` +
      `button[class*="primary"],a[class*="primary"]{background-color:${c};border-color:${c}}`;
    let st = document.getElementById('capa-estilo');
    if (!st) (document.head || document.body).appendChild(Object.assign((st = document.createElement('style')), {id: 'capa-estilo'}));
    if (st.textContent != css) st.textContent = css;
    senal();
    for (const l of $$('a[href*="/catalog"]')) {
      const li = l.closest('li');
      marcar(li && li.querySelectorAll('a').length == 1 ? li : l, 'data-capa-oculto', bloqueada(l.href));
    }
    for (const b of $$('a,button,[role=button]')) if (/buyer protection/i.test(b.textContent)) marcar(b, 'data-capa-proteccion', true);
    for (const b of $$(CORAZON)) { const e = tarjeta(b); marcar(b, 'data-capa-fav', cfg.favs.includes(e ? idDe(e.querySelector(ARTICULOS).href) : idDe(location.pathname))); }
    textos();
  };

  window.__capaActualizar = c => {
    const antes = String(cfg.bloqueadas);
    cfg = Object.assign({mult: 1, app: '', acento: '', favs: [], bloqueadas: []}, c);
    cfg.mult = +cfg.mult || 1;
    cfg.favs = cfg.favs.map(String);
    cfg.bloqueadas = cfg.bloqueadas.map(Number);
    if (antes != 'undefined' && antes != String(cfg.bloqueadas)) enviada = '';   // se vuelve a avisar
    aplicar();
  };
  window.__capaTraducido = m => { Object.assign(trad, m); aplicar(); };

  // Los toques que atiende la app en lugar del sitio.
  addEventListener('click', e => {
    const t = e.target instanceof Element ? e.target : null, b = t && t.closest(CORAZON), img = t && t.closest('img');
    let m = null, a;
    if (b && (a = articuloDe(b))) {
      const i = cfg.favs.indexOf(a.id);
      i < 0 ? cfg.favs.push(a.id) : cfg.favs.splice(i, 1);
      marcar(b, 'data-capa-fav', i < 0);
      m = {t: 'favorito', articulo: a};
    } else if (img && idDe(location.pathname) && fotos().includes(img.src)) {
      m = {t: 'fotos', urls: fotos(), indice: fotos().indexOf(img.src)};
    } else if (t && t.closest('[data-capa-proteccion]')) m = {t: 'proteccion'};
    if (m) { e.preventDefault(); e.stopImmediatePropagation(); enviar(m); }
  }, true);
  addEventListener('DOMContentLoaded', aplicar);
  addEventListener('load', aplicar);
  new MutationObserver(() => { clearTimeout(espera); espera = setTimeout(aplicar, 150); })
    .observe(document.documentElement, {childList: true, subtree: true, characterData: true});
  window.__capaActualizar(window.__capaCfg);
})();
