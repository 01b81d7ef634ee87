// Substituto, nesta máquina, dos dois servidores do OstomCall:
// - o servidor web (https, 127.0.0.1:443): login_mobile e api_listar_chamadas;
// - o servidor Node.js (http, 127.0.0.1:PORTA, o node_url do login): Socket.IO e /registrar-token,
//   mais o gatilho HTTP que faz o papel dos botões de chamada das máquinas:
//   POST /chamado {codigo, maquinario_id, nome_maquinario, identificacao, nome_local, nome_usuario, hora?}
//   POST /fim-chamado {codigo, maquinario_id}
//   e POST /proxy {ativo}: enquanto ativo, o https responde 200 com uma página HTML, como um proxy com erro.
// Configuração: PORTA (3000), ALERTA_SEGUNDOS (300, o tempo até o alerta-5min) e CERTIFICADO (pasta do cert.pem e chave.pem).
const fs = require('fs');
const http = require('http');
const https = require('https');
const { Server } = require('socket.io');

const PORTA = Number(process.env.PORTA || 3000);
const ALERTA_MS = Number(process.env.ALERTA_SEGUNDOS || 300) * 1000;
const CERTIFICADO = process.env.CERTIFICADO || `${__dirname}/certificado`;
const clientes = JSON.parse(fs.readFileSync(`${__dirname}/clientes.json`, 'utf8'));
const chamadas = {}; // codigo -> Map(maquinario_id -> {dados, alerta})
const tokens = {}; // codigo -> token FCM
let proxy = false;

const autorizado = (codigo, senha) => clientes[codigo] !== undefined && clientes[codigo].senha === senha;
const abertas = (codigo) => (chamadas[codigo] ??= new Map());

function lerJson(req) {
    return new Promise((resolve) => {
        let corpo = '';
        req.on('data', (parte) => (corpo += parte));
        req.on('end', () => {
            try { resolve(JSON.parse(corpo || '{}')); } catch { resolve({}); }
        });
    });
}

function responder(res, status, dados) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(dados));
}

const horaAtual = () => new Date().toTimeString().slice(0, 5);

// Hora "HH:mm" de hoje em milissegundos
function momento(hora) {
    const [h, m] = hora.split(':').map(Number);
    return new Date().setHours(h, m, 0, 0);
}

https.createServer({
    key: fs.readFileSync(`${CERTIFICADO}/chave.pem`),
    cert: fs.readFileSync(`${CERTIFICADO}/cert.pem`),
}, async (req, res) => {
    if (proxy) return res.writeHead(200, { 'Content-Type': 'text/html' }).end('<html><body>Erro do proxy</body></html>');
    const url = new URL(req.url, 'https://localhost');
    const lista = url.pathname.match(/^\/tela-avisos\/api_listar_chamadas\/([^/]+)\/([^/]+)$/);
    if (req.method === 'POST' && url.pathname === '/tela-avisos/login_mobile') {
        const { codigo, senha } = await lerJson(req);
        if (!autorizado(codigo, senha)) return responder(res, 200, { sucesso: false, erro: 'Código ou senha inválidos' });
        const { latitude, longitude } = clientes[codigo];
        responder(res, 200, { sucesso: true, latitude, longitude, node_url: `http://127.0.0.1:${PORTA}` });
    } else if (req.method === 'GET' && lista) {
        const [codigo, senha] = lista.slice(1).map(decodeURIComponent);
        if (!autorizado(codigo, senha)) return responder(res, 403, { erro: 'Acesso negado' });
        responder(res, 200, [...abertas(codigo).values()].map((chamada) => chamada.dados));
    } else {
        responder(res, 404, { erro: 'Não encontrado' });
    }
}).listen(443, '127.0.0.1');

const servidorNode = http.createServer(async (req, res) => {
    if (req.method !== 'POST') return responder(res, 404, { erro: 'Não encontrado' });
    const corpo = await lerJson(req);
    if (req.url === '/proxy') return responder(res, 200, { proxy: (proxy = corpo.ativo === true) });
    const codigo = String(corpo.codigo ?? corpo.cliente_id);
    if (!clientes[codigo]) return responder(res, 404, { erro: 'Cliente desconhecido' });

    if (req.url === '/registrar-token' && corpo.token) {
        tokens[codigo] = corpo.token;
        responder(res, 200, { sucesso: true });
    } else if (req.url === '/chamado' && corpo.maquinario_id) {
        const { maquinario_id, nome_maquinario, identificacao, nome_local, nome_usuario, hora = horaAtual() } = corpo;
        const dados = { maquinario_id: String(maquinario_id), nome_maquinario, identificacao, nome_local, hora, nome_usuario };
        const inicio = corpo.hora ? momento(hora) : Date.now();
        const alerta = setTimeout(() => {
            io.to(codigo).emit('alerta-5min', { maquinario_id: dados.maquinario_id });
        }, Math.max(0, inicio + ALERTA_MS - Date.now()));
        clearTimeout(abertas(codigo).get(dados.maquinario_id)?.alerta);
        abertas(codigo).set(dados.maquinario_id, { dados, alerta });
        io.to(codigo).emit('novo-aviso', { dados });
        responder(res, 200, { sucesso: true });
    } else if (req.url === '/fim-chamado' && abertas(codigo).has(String(corpo.maquinario_id))) {
        const id = String(corpo.maquinario_id);
        clearTimeout(abertas(codigo).get(id).alerta);
        abertas(codigo).delete(id);
        io.to(codigo).emit('remover-aviso', id);
        responder(res, 200, { sucesso: true });
    } else {
        responder(res, 400, { erro: 'Pedido inválido' });
    }
});

const io = new Server(servidorNode);
io.on('connection', (socket) => {
    socket.on('registrar-codigo', (codigo) => socket.join(String(codigo)));
});
servidorNode.listen(PORTA, '127.0.0.1', () => console.log(`servidor pronto: https 127.0.0.1:443, node http://127.0.0.1:${PORTA}`));
