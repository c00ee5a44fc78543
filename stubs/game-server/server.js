// Stand-in for the game's websocket server, for trying the app on this machine; not the real
// server. It prints each message that the app sends and sends the app each line typed on its
// standard input; lines typed while no app is connected wait for the next connection.
const readline = require('readline');
const { WebSocketServer } = require('ws');

const port = Number(process.env.PORT || 8080);
const server = new WebSocketServer({ host: 'localhost', port });
const waiting = [];
let app = null;

server.on('connection', (socket) => {
  app = socket;
  console.log('app connected');
  socket.on('message', (data) => console.log('app sent: ' + data));
  socket.on('close', () => {
    if (app === socket) app = null;
    console.log('app disconnected');
  });
  while (waiting.length) socket.send(waiting.shift());
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (app) app.send(line);
  else waiting.push(line);
});

console.log('game server stand-in on ws://localhost:' + port + '/');
